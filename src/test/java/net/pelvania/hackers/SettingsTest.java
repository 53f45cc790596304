/*
 * Robolectric tests of the settings screen and some app-wide helpers. Each test opens the app
 * through GameTest's helpers, clicks views by id, and checks the resulting views, stored prefs,
 * toasts, dialogs and started intents. The private helpers below read those results back.
 * Robolectric keeps started intents in a queue that getNextStartedActivity consumes, so each
 * nextUrl call must follow the click that launched the intent it checks.
 */
package net.pelvania.hackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.pelvania.hackers.Modules.network.RequestSender;
import net.pelvania.hackers.abc.R;
import net.pelvania.hackers.util.AppSettings;
import net.pelvania.hackers.util.DialogHelper;
import net.pelvania.hackers.util.MessageDialogs;
import net.pelvania.hackers.util.SoundManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends GameTest {
    /**
     * Logs in with the given name and level and opens settings from the desktop. It then waits for
     * the DASH convert button to become visible, because the DASH test reads that button's label
     * as soon as this returns.
     */
    private void openSettings(String name, int level) {
        loggedIn(name, level);
        click(R.id.img_desktop);
        click(R.id.desktop_settings);
        assertTrue(shown(R.id.frame_settings));
        await(() -> view(R.id.dash_convert).getVisibility() == View.VISIBLE);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String pref(String key) {
        return AppSettings.getPref(key, RuntimeEnvironment.getApplication());
    }

    /**
     * An ACTION_CHOOSER intent is first unwrapped to the intent it carries. The decoded data URI
     * is returned when there is one, otherwise the EXTRA_TEXT string, which is how the share check
     * reads its referrer. If no activity was started, the intent is null and this throws
     * NullPointerException.
     */
    private String nextUrl() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent.getAction().equals(Intent.ACTION_CHOOSER)) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        return intent.getData() != null ? Uri.decode(intent.getData().toString()) : intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void dashLoadsCopiesConvertsAndHelps() {
        // A sample account holds 0.5 DASH. GameServer's getDash computes (int) (0.5 * 120) = 60
        // BB, which is the label expected here.
        openSettings("cypher", 60);
        assertEquals("0.5 DASH", text(R.id.dash_balance));
        assertEquals("Convert to 60 BB", text(R.id.dash_convert));
        click(R.id.dash_copy_address);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(R.id.dash_address), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(AppSettings.getLocalizedString(R.string.txt_copied_to_clip), ShadowToast.getTextOfLatestToast());
        click(R.id.dash_convert);
        assertEquals(View.GONE, view(R.id.dash_convert).getVisibility());
        await(() -> "Converted to 60 BB".equals(ShadowToast.getTextOfLatestToast()));
        // Converting hides the button at once. After two idle seconds on the main looper the label
        // must read 0 BB, because convertDash has set the DASH balance to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        await(() -> text(R.id.dash_convert).equals("Convert to 0 BB"));
        click(R.id.dash_help);
        assertEquals("https://forum.example/viewtopic.php?f=3&t=756", nextUrl());
    }

    @Test
    public void alphaNeedsLevel500() {
        // At level 100 the alpha choice is refused: the cant_alpha toast shows and the server pref
        // stays empty, while the level-600 test below is allowed.
        openSettings("switch", 100);
        click(R.id.rb_server_alpha);
        assertEquals(AppSettings.getLocalizedString(R.string.cant_alpha), ShadowToast.getTextOfLatestToast());
        assertEquals("", pref("server"));
    }

    @Test
    public void serverChoiceIsStoredAndYesRestarts() {
        openSettings("oracle", 600);
        click(R.id.rb_server_alpha);
        assertEquals("alpha", pref("server"));
        // Confirming the dialog that follows a server change must start commandCenter with
        // FLAG_ACTIVITY_CLEAR_TOP, which drops any activities above an existing commandCenter.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(commandCenter.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        click(R.id.rb_server_live);
        assertEquals("live", pref("server"));
        assertEquals(AppSettings.getLocalizedString(R.string.msg_switch_server_complete), dialogMessage());
    }

    @Test
    public void languageSwitchStoresTheLocaleAndOffersARestart() {
        openSettings("seraph", 60);
        // Clicks alternate the stored locale between "en" and "default"; the first click also
        // shows the restart question.
        click(R.id.switch_device_language);
        assertEquals("en", AppSettings.getLocale());
        assertEquals(AppSettings.getLocalizedString(R.string.msg_are_you_sure_restart_game), dialogMessage());
        click(R.id.switch_device_language);
        assertEquals("default", AppSettings.getLocale());
    }

    @Test
    public void hideChatButton() {
        openSettings("ghost", 60);
        // Each click flips the chat button's visibility, and the hide_b_chat pref holds "1" while
        // the button is hidden.
        click(R.id.chk_chat_hide);
        assertEquals(View.GONE, view(R.id.chat_b).getVisibility());
        assertEquals("1", pref("hide_b_chat"));
        click(R.id.chk_chat_hide);
        assertEquals(View.VISIBLE, view(R.id.chat_b).getVisibility());
    }

    @Test
    public void verificationMailOnlyForAnEmailEndingInTwoUnderscoresAndShare() {
        // Only an email ending in two underscores shows the verification row. The pref is changed
        // and showSettingsScreen is called again so the screen reflects it.
        AppSettings.setPref("email", "niobe@example.org", RuntimeEnvironment.getApplication());
        openSettings("niobe", 60);
        assertEquals(View.GONE, view(R.id.email_setting).getVisibility());
        AppSettings.setPref("email", "niobe@example.org__", activity);
        commandCenter.showSettingsScreen();
        assertEquals(View.VISIBLE, view(R.id.email_setting).getVisibility());
        click(R.id.sendMailButton);
        assertEquals("mailto:mail_verify@hackers.example", nextUrl());
        click(R.id.btn_share);
        assertTrue(nextUrl().contains("referrer=1_niobe"));
    }

    @Test
    public void maxChatLinesAreClampedTo10Through300() {
        openSettings("link", 60);
        // Each pair is the typed text and the chat_lines value expected to be stored. 5 rises to
        // 10, 999 falls to 300, 150 is kept, and empty text stores 100.
        String[][] cases = {{"5", "10"}, {"999", "300"}, {"150", "150"}, {"", "100"}};
        for (String[] c : cases) {
            ((EditText) view(R.id.max_lines)).setText(c[0]);
            assertEquals(c[1], String.valueOf(AppSettings.getIntPref("chat_lines", activity)));
        }
    }

    @Test
    public void notificationsLeaveOneByOneAndClearEmptiesThem() {
        launch();
        activity.addNotification("one");
        // "one" is still listed after 3 idle seconds and gone after 7. "two", added at the
        // 3-second mark, survives 4 more seconds and is gone 3 seconds later. So each entry lasts
        // more than 4 and at most 7 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.addNotification("two");
        assertEquals("- one\n- two", text(R.id.noti_text));
        assertEquals(View.VISIBLE, view(R.id.alert_layout).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("- two", text(R.id.noti_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Once the last entry expires, the text is empty and the alert layout is hidden;
        // clear_noti must hide it at once as well.
        assertEquals("", text(R.id.noti_text));
        assertEquals(View.GONE, view(R.id.alert_layout).getVisibility());
        activity.addNotification("three");
        click(R.id.clear_noti);
        assertEquals(View.GONE, view(R.id.alert_layout).getVisibility());
    }

    @Test
    public void helpIconsShowTheirTopicAndLinksOpenABrowserView() {
        launch();
        int[] icons = {R.id.hlp_gateway, R.id.hlp_software, R.id.hlp_missions, R.id.hlp_shop, R.id.hlp_connection, R.id.help_files};
        int[] topics = {R.string.help_gateway, R.string.help_software, R.string.help_missions, R.string.help_shop,
                R.string.help_connection, R.string.help_file};
        // icons[i] pairs with topics[i] by position, so both arrays must stay in the same order.
        for (int i = 0; i < icons.length; i++) {
            click(icons[i]);
            assertEquals(AppSettings.getLocalizedString(topics[i]), dialogMessage());
        }
        int[] links = {R.id.tut_1, R.id.tut_2, R.id.tut_6, R.id.not_connecting, R.id.forum_help_register, R.id.tos};
        List<String> urls = new ArrayList<>();
        for (int link : links) {
            click(link);
            urls.add(nextUrl());
        }
        // There is one URL per link, in the order of links; the last is the terms page on the host
        // that tosHosts maps to "live".
        assertEquals("[https://forum.example/viewtopic.php?f=24&t=473, https://youtu.be/psr2lL7YQsE, "
                + "https://www.youtube.com/watch?v=sMNpLxXoMs4, https://forum.example/viewforum.php?f=3, "
                + "http://forum.example/viewtopic.php?f=4&t=279, http://" + RequestSender.tosHosts.get("live") + "/tos/]",
                urls.toString());
        // That host must also equal the hackers.server system property.
        assertEquals(System.getProperty("hackers.server"), RequestSender.tosHosts.get("live"));
    }

    @Test
    public void permissionResultRunsTheCallbackOrShowsTheQrCodeMessage() {
        launch();
        boolean[] ran = {false};
        activity.setPermissionCallback(() -> ran[0] = true);
        // Request code 501 with CAMERA denied must skip the stored callback and toast the
        // qr_code_permission text; when granted, it must run the callback.
        activity.onRequestPermissionsResult(501, new String[]{"android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(ran[0]);
        assertEquals(AppSettings.getLocalizedString(R.string.qr_code_permission), ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(501, new String[]{"android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ran[0]);
    }

    @Test
    public void dialogHelpersAndSounds() throws Exception {
        launch();
        List<Integer> clicks = new ArrayList<>();
        DialogHelper.showConfirmDialog(activity, "T", "M", (d, w) -> clicks.add(w), (d, w) -> clicks.add(w));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm.getButton(DialogInterface.BUTTON_NEGATIVE));
        DialogHelper.showDialog(activity, "T", "M", (d, w) -> clicks.add(w));
        AlertDialog yesOnly = ShadowAlertDialog.getLatestAlertDialog();
        // showDialog hides the negative button, leaving only the positive one.
        assertEquals(View.GONE, yesOnly.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(yesOnly.getButton(DialogInterface.BUTTON_POSITIVE));
        // In Android, BUTTON_NEGATIVE is -2 and BUTTON_POSITIVE is -1. So this list proves the
        // confirm dialog's negative click came first, then the one-button dialog's positive click.
        assertEquals("[-2, -1]", clicks.toString());
        DialogHelper.resizeDialog(yesOnly, false);
        // With false, resizeDialog must set the window width to 90% of the display width,
        // truncated; a 320-pixel display gives 288.
        assertEquals((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f), yesOnly.getWindow().getAttributes().width);

        List<Context> bases = new ArrayList<>();
        MessageDialogs.showAlertWithCallback(activity, "Title", "Text", (d, w, base) -> bases.add(base));
        assertEquals("Text", dialogMessage());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The callback's third argument is the context the dialog was opened with, here the
        // activity.
        assertEquals(activity, bases.get(0));

        SoundManager.stop(SoundManager.play(R.raw.coins));
        assertTrue(played(R.raw.coins));
        // play is expected to throw NullPointerException for an id that is not a raw sound, such
        // as a layout.
        assertThrows(NullPointerException.class, () -> SoundManager.play(R.layout.ranking_item));
    }
}
