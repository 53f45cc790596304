/*
 * Drives commandCenter end to end against the test game server through GameTest's helpers. Each
 * test launches the activity and the RequestSender service, acts through real views, dialogs and
 * activity results, then runs the main looper until the screen, saved preferences, played sounds
 * or the server's request log match. Preferences are read and written through AppSettings on the
 * application context, so values saved before launch() decide which login path the app takes at
 * startup. The tests cover connecting, saved-credential and Google sign-in, failed logins, captcha
 * registration, password reset, reconnecting after the server drops sessions, and pausing and
 * destroying.
 */
package net.pelvania.hackers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import net.pelvania.hackers.Modules.network.RequestSender;
import net.pelvania.hackers.abc.R;
import net.pelvania.hackers.dialogs.ProcessScreen;
import net.pelvania.hackers.util.AppSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ConnectionTest extends GameTest {
    /**
     * Writes to the same preference store the app reads at startup, so calling this before
     * launch() steers the login path.
     */
    private void save(String key, String value) {
        AppSettings.setPref(key, value, RuntimeEnvironment.getApplication());
    }

    private String pref(String key) {
        return AppSettings.getPref(key, RuntimeEnvironment.getApplication());
    }

    /**
     * Takes the activity the app started for a result and answers it with RESULT_OK and the given
     * idToken extra; the app must already have started it, and a null token drives the failure
     * toast.
     */
    private void signInResult(String idToken) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("idToken", idToken));
    }

    @Test
    public void startBlinksConnectsAndOffersGoogleWhenNothingIsSaved() throws Exception {
        // With no saved name, password or login method, startup ends on the Google login choice,
        // with the connecting label hidden.
        launch();
        await(() -> shown(R.id.login_g));
        assertFalse(shown(R.id.connectingLayout));
        TextView connecting = view(R.id.connectingLayout);
        assertEquals(AppSettings.getLocalizedString(R.string.connecting) + "_", connecting.getText().toString());
        // After one second of looper time the label must read the same, with its trailing
        // underscore.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AppSettings.getLocalizedString(R.string.connecting) + "_", connecting.getText().toString());
        assertFalse(shown(R.id.loginLayout));
        // SoundManager's pool record is cleared by GameTest before each test, so this only sees
        // sounds from this launch.
        assertTrue(played(R.raw.connected));
    }

    @Test
    public void startWithoutANetworkTellsThePlayer() {
        // Removing the active network before launch makes the app report that it has none; two
        // seconds of looper time let that check run.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(AppSettings.getLocalizedString(R.string.msg_no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startLogsInWithSavedNameAndPassword() {
        // The account exists and its name and password are saved, the password through the secret
        // store, so launch logs in with no input.
        server.addAccount("saved", "pw", 60);
        save("user", "saved");
        AppSettings.setSecretPref("pass", "pw", RuntimeEnvironment.getApplication());
        launch();
        await(() -> shown(R.id.main_loggedin));
    }

    @Test
    public void startWithGoogleAsLastMethodStartsGoogleSignIn() {
        save("last_login_method", "gplus");
        launch();
        // A saved gplus method sends startup straight to a sign-in activity; only its request
        // code, 9001, is checked.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(9001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void loginShowsHardwareFillsStatsAndSavesCredentials() {
        // loggedIn always uses the password "secret".
        loggedIn("neo", 60);
        assertTrue(shown(R.id.main_loggedin));
        assertEquals(3, ((ListView) view(R.id.lv_hardware)).getAdapter().getCount());
        assertEquals("5000", ((TextView) view(R.id.stat_cash)).getText().toString());
        assertEquals("600", ((TextView) view(R.id.stat_rep)).getText().toString());
        assertEquals("neo", pref("user"));
        // The password must not appear in the plain preference; it is readable only through the
        // secret store.
        assertFalse(pref("pass").contains("secret"));
        assertEquals("secret", AppSettings.getSecretPref("pass", RuntimeEnvironment.getApplication()));
        assertEquals("default", pref("last_login_method"));
        // A plain login must not send a purchase request.
        assertFalse(server.requests.contains("user/purchase"));
    }

    @Test
    public void wrongPasswordShowsTheFieldsAgainAndTwoFailuresOffAliveOfferLive() {
        server.addAccount("morpheus", "right", 60);
        // Saving alpha first shows the switch: one failed login keeps it, the second changes the
        // saved server to live and shows the failure dialog.
        save("server", "alpha");
        launch();
        login("morpheus", "wrong");
        await(() -> "Wrong name or password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(R.id.loginLayout));
        assertFalse(shown(R.id.main_loggedin));
        assertEquals("alpha", pref("server"));
        login("morpheus", "wrong");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("live", pref("server"));
        assertEquals(AppSettings.getLocalizedString(R.string.msg_login_fail_server),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void registerWithTheCaptchaWrongCaptchaReloadsItCancelGoesBack() {
        launch();
        click(R.id.other_method);
        click(R.id.btn_register_go);
        // The captcha image's tag identifies the issued captcha; server.captcha(tag) gives its
        // answer, and comparing tags shows when a new one was loaded.
        await(() -> view(R.id.img_captcha).getTag() != null);
        String firstCaptcha = (String) view(R.id.img_captcha).getTag();
        // Cancelling returns to the login fields, and reopening registration must fetch a
        // different captcha.
        click(R.id.reg_cancel);
        assertTrue(shown(R.id.loginLayout));
        assertFalse(shown(R.id.registerLayout));
        click(R.id.btn_register_go);
        assertTrue(shown(R.id.registerLayout));
        await(() -> !firstCaptcha.equals(view(R.id.img_captcha).getTag()));
        String secondCaptcha = (String) view(R.id.img_captcha).getTag();
        ((EditText) view(R.id.reg_user)).setText("trinity");
        ((EditText) view(R.id.reg_pass)).setText("pw");
        ((EditText) view(R.id.reg_captcha)).setText("nope");
        // A wrong answer keeps the register screen, toasts and loads a new captcha.
        click(R.id.btn_register);
        await(() -> !secondCaptcha.equals(view(R.id.img_captcha).getTag()));
        assertTrue(shown(R.id.registerLayout));
        assertEquals("Wrong captcha", ShadowToast.getTextOfLatestToast());

        ((EditText) view(R.id.reg_captcha)).setText(server.captcha((String) view(R.id.img_captcha).getTag()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(R.id.btn_register);
        await(() -> shown(R.id.main_loggedin));
        assertEquals("trinity", pref("user"));
    }

    @Test
    public void googleSignInRegistersAndAFailedResultToasts() {
        launch();
        await(() -> shown(R.id.login_g));
        click(R.id.gplus);
        // A null token must only toast; a second attempt with a token registers and logs in.
        signInResult(null);
        assertEquals(AppSettings.getLocalizedString(R.string.failed_login_g_plus), ShadowToast.getTextOfLatestToast());
        click(R.id.gplus);
        signInResult("token-1");
        await(() -> shown(R.id.main_loggedin));
        assertEquals("gplus", pref("last_login_method"));
    }

    @Test
    public void connectGoogleFromSettings() {
        loggedIn("tank", 60);
        // Signing in from settings sends user/gplusconnect and switches the saved method to gplus.
        commandCenter.showSettingsScreen();
        click(R.id.btn_gplus_connect);
        signInResult("token-2");
        await(() -> "Google account connected".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.requests.contains("user/gplusconnect"));
        assertEquals("gplus", pref("last_login_method"));
    }

    /**
     * Fills the reset prompt's edit view and presses its positive button; the reply arrives later,
     * so callers wait for the toast.
     */
    private void requestPassword(String email) {
        click(R.id.reset_pass);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(email);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void resetPasswordSendsTheEmailAndShowsTheAnswer() {
        launch();
        click(R.id.other_method);
        // An empty email gets a toast asking for one.
        requestPassword("");
        await(() -> "Enter your email address".equals(ShadowToast.getTextOfLatestToast()));
        requestPassword("neo@example.org");
        await(() -> "A new password was sent to neo@example.org".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void purchaseResultRefreshesTheProcessDialog() {
        loggedIn("dozer", 60);
        // Tapping the dash stat opens the process dialog, which asks for processes; a RESULT_OK
        // for request code 1001 must ask again, send no purchase and leave the dialog instance
        // set.
        click(R.id.stat_dash);
        await(() -> server.requests.contains("user/showProcesses"));
        server.requests.clear();
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        await(() -> server.requests.contains("user/showProcesses"));
        assertFalse(server.requests.contains("user/purchase"));
        assertTrue(ProcessScreen.instance != null);
    }

    @Test
    public void backAsksAndYesDisconnectsAndCloses() {
        launch();
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disconnect ?", shadowOf(dialog).getTitle().toString());
        // Declining keeps the activity; confirming finishes it.
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectionLossPlaysErrorShowsConnectingReconnectsAndLogsInAgain() throws Exception {
        server.addAccount("switch", "pw", 60);
        save("user", "switch");
        AppSettings.setSecretPref("pass", "pw", RuntimeEnvironment.getApplication());
        launch();
        await(() -> shown(R.id.frame_hardware));
        // Expired sessions make the next request fail; the log must then read: the ranks call, a
        // ping, a join, and the hardware reload after logging in again.
        server.expireSessions();
        server.requests.clear();
        click(R.id.img_ranking);
        await(() -> server.requests.contains("user/join"));
        assertTrue(played(R.raw.computer_error));
        await(() -> shown(R.id.frame_hardware));
        assertEquals("[user/showRanks, user/ping, user/join, user/showHardware]", server.requests.toString());
    }

    @Test
    public void pausedEndsTheProcessAfter30sUnlessResumedAndDestroyReleases() {
        launch();
        // Three seconds let startup tasks run; after pause the next looper task must be exactly 30
        // seconds away.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        controller.pause();
        assertEquals(Duration.ofSeconds(30), shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime()
                .minus(Duration.ofMillis(android.os.SystemClock.uptimeMillis())));
        // Resuming before it fires keeps the process: 31 seconds later the wake lock is still
        // held.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(activity.wakeLock.isHeld());
        // Tearing down releases the wake lock and stops the RequestSender service.
        controller.pause().stop().destroy();
        assertFalse(activity.wakeLock.isHeld());
        assertEquals(RequestSender.SERVICE_INTENT, shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
    }
}
