/*
 * Runs the game's main screen: it shows a login, registration or Google sign-in form until the
 * server confirms a login, then a set of panels that the nav icons switch between. Connection
 * state reaches it as local broadcasts from RequestSender, and the single receiver set up in
 * onCreate moves the UI between connecting, login and logged-in states. Logins come from saved
 * credentials, the manual form, or a Google ID token; registration adds a captcha fetched over
 * HTTP on a background thread, and a successful login also reports owned in-app purchases to the
 * server. Preference flags for tutorial steps decide which nav icons showScreen reveals. Many
 * fields are static, and so are the show helpers that read them, so those helpers only work after
 * onCreate has filled the fields.
 */
package net.pelvania.hackers;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import net.pelvania.hackers.Controllers.MessageController;
import net.pelvania.hackers.Controllers.UserController;
import net.pelvania.hackers.Modules.network.RequestSender;
import net.pelvania.hackers.dialogs.InputDialog;
import net.pelvania.hackers.dialogs.ProcessScreen;
import net.pelvania.hackers.software.ChatScreen;
import net.pelvania.hackers.software.ConnectionScreen;
import net.pelvania.hackers.software.DashboardScreen;
import net.pelvania.hackers.software.FileScreen;
import net.pelvania.hackers.software.MailHelper;
import net.pelvania.hackers.software.MailScreen;
import net.pelvania.hackers.software.MissionScreen;
import net.pelvania.hackers.software.RankPanel;
import net.pelvania.hackers.software.SettingsPanel;
import net.pelvania.hackers.software.ShopPanel;
import net.pelvania.hackers.software.SoftwarePanel;
import net.pelvania.hackers.ui.chat.ChatManager;
import net.pelvania.hackers.util.AppSettings;
import net.pelvania.hackers.util.DialogHelper;
import net.pelvania.hackers.util.ServerClock;
import net.pelvania.hackers.util.SoundManager;
import net.pelvania.hackers.util.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself to enableAutoManage as the connection-failure listener for the Google
 * sign-in client, which is why it implements this interface.
 */
public class commandCenter extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Static so the delayed runnable in addNotification can click it to clear the panel once the
     * last queued line expires.
     */
    static Button clearNotiButton;
    /**
     * Set when the billing service binds and cleared when it disconnects; queryPurchases calls
     * into it, and onDestroy unbinds only while it is non-null.
     */
    public IInAppBillingService billingService;
    /**
     * Tab ids that some click handlers store in currentScreen. showScreen compares its argument
     * only with 1, so TAB_CONNECTION or the literal 1 from showMainScreen locks landscape, while
     * any other id, for example TAB_CHAT (2), allows free rotation.
     */
    public static int TAB_HARDWARE = 3;
    public static int TAB_MISSIONS = 4;
    public static int TAB_DESKTOP = 5;
    public static int TAB_RANKING = 6;
    public static int TAB_FILES = 7;
    public static int TAB_HELP = 8;
    public static int TAB_SHOP = 9;
    public static int TAB_CHAT = 2;
    public static int SOFTWARE_SCREEN = 10;
    public static ImageView messagesImage;
    public static TextView chatLastText,
            otherMethodText,
            resetPassText, forumHelpText, mailTitleText;
    public static TextView notConnectingText;
    /**
     * True between an ACTION_CONNECTED broadcast and the next error or disconnect broadcast; the
     * receiver uses it so the error sound, the blink restart and App.reconnect run once per lost
     * connection rather than on every repeated error.
     */
    private static boolean connected = false;
    public static ImageView chatLastImage;
    public static TextView notiText;
    /**
     * Filled in onCreate; login uses it to hide the soft keyboard before sending credentials.
     */
    public static InputMethodManager inputMethodManager = null;
    public static int TAB_CONNECTION = 1;
    /**
     * Reassigned in onCreate, onRestoreInstanceState, onStart and onResume, so it always points at
     * the most recently started or resumed instance.
     */
    private static commandCenter instance;
    /**
     * Boxed and null until the first onStart or onPause; onPause and onStop set it true, onStart
     * sets it false.
     */
    public static Boolean paused;
    public static ImageView gplusImage, gplusImage2;
    /**
     * Written only by the connection, hardware and files click handlers; showScreen does not reset
     * it.
     */
    public static int currentScreen;
    /**
     * The static frames and screen objects below let the static show helpers run without an
     * instance reference; all are assigned in onCreate.
     */
    private static View softwareFrame;
    private static View hardwareFrame;
    public static SoftwarePanel softwareScreen;
    public static ShopPanel shopScreen;
    public static MailScreen mailScreen;
    public static MailHelper mailHelper;
    public static SettingsPanel settingsScreen;
    public static FileScreen fileScreen;
    public static View chatContainer;
    public static View helpFrame;
    /**
     * Its frame is hidden by every showScreen call, and the setLoggedIn hardware response is
     * passed to its update method.
     */
    private static ChatScreen hardwareScreen;
    /**
     * Created in onCreate before the layout is inflated; showScreen clears its chatDraft on every
     * switch.
     */
    public ChatManager chatManager;
    public LinearLayout notiLayout;
    private ImageView filesImage;
    private ImageView captchaImage;
    private MissionScreen missionHelper;
    private RankPanel rankingHelper;
    private ConnectionScreen connectionHelper;
    private DashboardScreen desktopHelper;
    private View connectionFrame;
    private View missionsFrame;
    private View desktopFrame;
    private View rankingFrame;
    private View filesFrame;
    private View shopFrame;
    private View settingsFrame;
    private View guildFrame;
    private View emailFrame;
    private LinearLayout openShopLayout;
    /**
     * Mirrors the last orientation request: lockLandscape sets it true and unlockOrientation sets
     * it false.
     */
    private boolean landscapeLocked;
    /**
     * Run by onRequestPermissionsResult when request 501 is granted; a later setPermissionCallback
     * call replaces it.
     */
    private Runnable permissionCallback;
    /**
     * Connected in onStart and disconnected in onStop, so the invitation lookup started in
     * onCreate runs while the activity is visible.
     */
    private GoogleApiClient inviteClient;
    private GoogleApiClient gplusClient;
    public LinearLayout chatButtonLayout;
    private LinearLayout mainLoggedInLayout;
    private RelativeLayout mainNotLoggedInLayout;
    private LinearLayout registerLayout;
    private LinearLayout loginLayout, loginGoogleLayout;
    private LinearLayout alphaLayout;
    private TextView connectingText;
    private Button tutorialButton1,
            tutorialButton2,
            tutorialButton3,
            tutorialButton4,
            tutorialButton5,
            tutorialButton6;
    private BroadcastReceiver eventReceiver;
    private ImageView connectionImage;
    private ImageView softwareImage;
    private ImageView hardwareImage;
    private ImageView missionsImage;
    private ImageView desktopImage;
    private ImageView rankingImage;
    protected PowerManager.WakeLock wakeLock;
    public ImageView helpImage;
    /**
     * Loaded from preferences in onCreate; login only proceeds on these when both are non-empty,
     * unless manualLogin is set.
     */
    private String savedUser = "";
    private String savedPass = "";
    /**
     * Read once in onCreate; a value of gplus makes the ACTION_LOGIN broadcast start Google
     * sign-in instead of a password login.
     */
    private String lastLoginMethod = "";
    /**
     * Counts failed password logins and failed Google registrations. At 2 or more, when the server
     * preference is not live, the failure path switches it to live and offers a restart.
     */
    private int failedLogins = 0;
    /**
     * Created while the activity is built on the main thread, so every runnable posted here runs
     * on the UI thread.
     */
    public Handler handler = new Handler();
    // Ends the process; posted when the activity goes to the background
    private Runnable killAppRunnable = new Runnable() {
        @Override
        public void run() {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    };
    /**
     * Set by the login and register buttons so that login() sends the form even with no saved
     * credentials; nothing here sets it back to false.
     */
    private boolean manualLogin = false;
    /**
     * Gives billingService its lifetime: the stub is wrapped into the service interface on connect
     * and dropped on disconnect.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }

        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }
    };

    /**
     * Handles the result of the sign-in started by startGplusConnect with request 9002: the
     * account's ID token goes to user/gplusconnect. Only when the reply's action is toast does it
     * clear the stored email and record gplus as the last login method.
     */
    private void handleGplusConnect(GoogleSignInResult result) {
        if (result.isSuccess()) {
            // The ID token is present because onCreate builds the sign-in options with
            // requestIdToken.
            final String user_auth_token = result.getSignInAccount().getIdToken();

            // Unlike the registration dialog this one stays cancelable; either way the response
            // callback dismisses it.
            final ProgressDialog dialog = new ProgressDialog(getInstance());
            dialog.setTitle(AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.prc_loading));
            dialog.setMessage(AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.please_wait_connecting_gplus));
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.show();

            JSONObject params = new JSONObject();
            try {
                params.put("auth", user_auth_token);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The reply decides which preferences change; this method never changes the login UI.
            RequestSender.instance.send("user", "gplusconnect", params, new ResponseCallback() {
                @Override
                public boolean onResponse(JSONObject json) {
                    dialog.dismiss();
                    if (json.optString("action").equals("toast")) {
                        AppSettings.setPref("email", "", App.getInstance().getContext());
                        AppSettings.setPref("last_login_method", "gplus", App.getInstance().getContext());
                    }
                    return false;
                }
            });
        } else {
            Toast.makeText(App.getInstance().getCurrentActivity(),
                    AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.failed_login_g_plus), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the result of startGplusSignIn (request 9001): it sends the ID token, an optional
     * referer and the push token to user/gplus, and on a user/login reply shows the main view and
     * reports purchases. Any other reply shows the password form and may offer the live-server
     * switch.
     */
    private void handleGplusRegister(GoogleSignInResult result) {
        if (result.isSuccess()) {
            final String user_auth_token = result.getSignInAccount().getIdToken();

            final ProgressDialog dialog = new ProgressDialog(getInstance());
            dialog.setTitle(AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.prc_loading));
            dialog.setMessage(AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.please_wait_login));
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.show();

            // The push token is sent along as gcm_token; when this branch runs, the instance ID
            // token is fetched and cached in prefs for later logins.
            String gcm_token = AppSettings.getPref("gcm_token", App.getInstance().getContext());
            if (gcm_token == "") {
                gcm_token = FirebaseInstanceId.getInstance().getToken();
                AppSettings.setPref("gcm_token", gcm_token, App.getInstance().getContext());
            }

            JSONObject params = new JSONObject();
            try {
                params.put("auth", user_auth_token);
                // The referer is the invitation id stored by the invitation callback in onCreate,
                // and it is sent only when one was stored.
                String referer = AppSettings.getPref("referer", this);
                if (!referer.equals("")) {
                    params.put("referer", referer);
                }
                params.put("gcm_token", gcm_token);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RequestSender.instance.send("user", "gplus", params, new ResponseCallback() {
                @Override
                public boolean onResponse(JSONObject json) {
                    dialog.dismiss();
                    // Written before the outcome is checked, so even after a failure, the next
                    // time the activity is created an ACTION_LOGIN broadcast starts Google sign-in
                    // again.
                    AppSettings.setPref("last_login_method", "gplus", App.getInstance().getContext());
                    // A successful login is recognised only by controller user and action login in
                    // the reply; anything else is treated as failure.
                    if (json.optString("controller").equals("user") &&
                            json.optString("action").equals("login")) {
                        setLoggedIn(true);
                        queryPurchases();
                    } else {
                        setLoggedIn(false);
                        connectingText.setVisibility(View.GONE);
                        ++failedLogins;
                        loginLayout.setVisibility(View.VISIBLE);
                        registerLayout.setVisibility(View.GONE);
                        // Example: a second failure while the server preference is test sets it to
                        // live at once, before the user answers, so declining the dialog still
                        // leaves live stored for the next start.
                        if (failedLogins >= 2 &&
                                !AppSettings.getPref("server", App.getInstance().getContext()).equals("live")) {
                            AppSettings.setPref("server", "live", App.getInstance().getContext());
                            DialogHelper.showConfirmDialog(App.getInstance().getCurrentActivity(),
                                    AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.txt_switch_server),
                                    AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.msg_login_fail_server),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface arg0, int arg1) {
                                            // Started from the application context, so NEW_TASK is
                                            // needed; CLEAR_TOP removes activities above an
                                            // existing instance, which then receives the intent.
                                            Intent i = new Intent(App.getInstance().getContext(), commandCenter.class);
                                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            App.getInstance().getContext().startActivity(i);
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                        }
                    }
                    return false;
                }
            });
        } else {
            Toast.makeText(App.getInstance().getCurrentActivity(),
                    AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.failed_login_g_plus), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When false, swaps to the not-logged-in layout and resets the chat and ServerClock state.
     * When true, shows the logged-in layout and asks the server for user/showHardware; the reply
     * opens the main screen, shows the desktop panel if its tutorial step is done, and is handed
     * to hardwareScreen.update.
     */
    private void setLoggedIn(boolean yes) {
        if (!yes) {
            mainLoggedInLayout.setVisibility(View.GONE);
            mainNotLoggedInLayout.setVisibility(View.VISIBLE);
            chatManager.reset();
            ServerClock.reset();
        } else {
            mainLoggedInLayout.setVisibility(View.VISIBLE);
            mainNotLoggedInLayout.setVisibility(View.GONE);
            RequestSender.instance.send("user", "showHardware", null, new ResponseCallback() {
                @Override
                public boolean onResponse(JSONObject json) {
                    showMainScreen();
                    // tutorial_desktop becomes non-empty once the desktop icon has been tapped, so
                    // the desktop panel reopens automatically only for players past that step.
                    if (!AppSettings.getPref("tutorial_desktop", commandCenter.getInstance()).equals("")) {
                        desktopHelper.show();
                    }
                    return hardwareScreen.update(json);
                }
            });
        }
    }

    /**
     * Java binds && before ||, so this sends when both saved values are non-empty or manualLogin
     * is true: with saved user a and empty saved pass, an automatic call skips to
     * setLoggedIn(false), but a button press still sends.
     */
    private void login(final boolean registering) {
        if (!savedPass.equals("") && !savedUser.equals("") || manualLogin) {
            // Uses the password field's window token to close the keyboard before the request goes
            // out.
            inputMethodManager.hideSoftInputFromWindow(
                    findViewById(net.pelvania.hackers.abc.R.id.txt_pass)
                            .getWindowToken(), 0);

            // The dialog is shown only for registration, but the response callback dismisses it in
            // both cases.
            final ProgressDialog dialog = new ProgressDialog(getInstance());
            dialog.setTitle(AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.prc_loading));
            dialog.setMessage(AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.please_wait_reg));
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            final JSONObject params = new JSONObject();
            try {
                String gcm_token = AppSettings.getPref("gcm_token", App.getInstance().getContext());
                if (gcm_token == "") {
                    gcm_token = FirebaseInstanceId.getInstance().getToken();
                    AppSettings.setPref("gcm_token", gcm_token, App.getInstance().getContext());
                }
                String locale = Locale.getDefault().getLanguage();
                // The login fields are written first; for registration the same keys are
                // overwritten with the register fields, and the captcha id, answer and register
                // flag are added.
                params.put("user", ((EditText) findViewById(net.pelvania.hackers.abc.R.id.txt_user)).getText().toString());
                params.put("pass", ((EditText) findViewById(net.pelvania.hackers.abc.R.id.txt_pass)).getText().toString());
                params.put("lang", locale);
                if (registering) {
                    params.put("user", ((EditText) findViewById(net.pelvania.hackers.abc.R.id.reg_user)).getText().toString());
                    params.put("pass", ((EditText) findViewById(net.pelvania.hackers.abc.R.id.reg_pass)).getText().toString());
                    // The tag holds the hc-id header stored by loadCaptcha, which pairs the typed
                    // answer with the image the server sent.
                    params.put("rid", captchaImage.getTag());
                    params.put("register", "yes");
                    params.put("cap", ((EditText) findViewById(net.pelvania.hackers.abc.R.id.reg_captcha)).getText().toString());
                    dialog.show();
                }
                String referer = AppSettings.getPref("referer", this);
                if (!referer.equals("")) {
                    params.put("referer", referer);
                }
                params.put("gcm_token", gcm_token);
                // Kept in ServerClock so the response callback can store the exact values that
                // were sent; the password goes into the secret preference store.
                ServerClock.username = params.getString("user");
                ServerClock.password = params.getString("pass");
                // Both login and registration go to user/join; the register key tells the server
                // which one is meant.
                RequestSender.instance.send("user", "join", params, new ResponseCallback() {
                    @Override
                    public boolean onResponse(JSONObject json) {
                        dialog.dismiss();
                        if (json.optString("controller").equals("user") &&
                                json.optString("action").equals("login")) {
                            try {
                                // Parsed only as a check: if data is not a JSON object, the
                                // credentials are not saved, but the catch falls through and the
                                // login still completes.
                                new JSONObject(json.getString("data"));
                                AppSettings.setPref("user", ServerClock.username, App.getInstance().getContext());
                                AppSettings.setSecretPref("pass", ServerClock.password, App.getInstance().getContext());
                                AppSettings.setPref("last_login_method", "default", App.getInstance().getContext());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            setLoggedIn(true);
                            queryPurchases();
                        } else {
                            setLoggedIn(false);
                            connectingText.setVisibility(View.GONE);
                            // A failed registration keeps the register form and clicks the captcha
                            // image, which loads a fresh captcha; only plain logins add to
                            // failedLogins.
                            if (registering) {
                                loginLayout.setVisibility(View.GONE);
                                registerLayout.setVisibility(View.VISIBLE);
                                captchaImage.callOnClick();
                            } else {
                                ++failedLogins;
                                loginLayout.setVisibility(View.VISIBLE);
                                registerLayout.setVisibility(View.GONE);
                            }
                            // Same fallback as for Google registration: from the second counted
                            // failure on a non-live server, the preference switches to live and a
                            // restart is offered.
                            if (failedLogins >= 2 &&
                                    !AppSettings.getPref("server", App.getInstance().getContext()).equals("live")) {
                                AppSettings.setPref("server", "live", App.getInstance().getContext());
                                DialogHelper.showConfirmDialog(App.getInstance().getCurrentActivity(),
                                        AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.txt_switch_server),
                                        AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.msg_login_fail_server),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                Intent i = new Intent(App.getInstance().getContext(), commandCenter.class);
                                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                App.getInstance().getContext().startActivity(i);
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                            }
                        }
                        return false;
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // With nothing to send, this shows the not-logged-in layout without contacting the
            // server.
            setLoggedIn(false);
        }
    }

    /**
     * Null until the first onCreate; afterwards it is the instance most recently assigned by a
     * lifecycle callback.
     */
    public static commandCenter getInstance() {
        return instance;
    }

    /**
     * Each static helper first resets every frame through showMainScreen and only then makes its
     * own frame visible; reversing that order would hide the frame again.
     */
    public static void showSoftwareScreen() {
        showMainScreen();
        softwareFrame.setVisibility(View.VISIBLE);
        softwareScreen.showInstalled();
    }

    /**
     * After the reset, no frame is made visible here; the rest is left to settingsScreen.refresh.
     */
    public static void showSettingsScreen() {
        showMainScreen();
        settingsScreen.refresh();
    }

    public static void showHardwareScreen() {
        showMainScreen();
        hardwareFrame.setVisibility(View.VISIBLE);
        hardwareScreen.show();
    }

    /**
     * Casts the activity App reports as current, so it throws ClassCastException if another
     * activity is current; passing 1 hides all frames and locks landscape.
     */
    public static void showMainScreen() {
        ((commandCenter) App.getInstance().getCurrentActivity()).showScreen(1);
    }

    /**
     * Asks the billing service, at API version 3, for owned in-app items and sends each item's
     * SKU, purchase data and signature to user/purchase. Remote failures are printed and any other
     * exception is caught silently, so a login never fails because of billing.
     */
    private void queryPurchases() {
        try {
            Bundle ownedItems = billingService.getPurchases(3, getPackageName(),
                    "inapp", null);
            // A response code of 0 is the billing result for success; for any other code nothing
            // is sent.
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                // The SKU, data and signature lists are read with the same index, relying on the
                // service returning them aligned.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);

                    JSONObject data = new JSONObject();
                    try {
                        data.put("sku", sku);
                        data.put("RESPONSE_CODE", response);
                        data.put("INAPP_PURCHASE_DATA", purchaseData);
                        data.put("INAPP_DATA_SIGNATURE", signature);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Owned purchases are reported to the server
                    RequestSender.instance.send("user", "purchase", data);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
    }

    /**
     * Fetches a captcha off the UI thread from the API host of the current server. The body is
     * read as base64 text, decoded to a bitmap, and then both the image and the hc-id response
     * header are placed on the captcha view. Any failure is printed and leaves the previous image
     * and tag in place.
     */
    private void loadCaptcha() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    URL url = new URL("http://" +
                            RequestSender.apiHosts.get(AppSettings.getServer()));
                    final URLConnection connection = url.openConnection();
                    String inputLine;
                    String captchaPic = "";
                    // try-with-resources closes the reader even when reading throws.
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        while ((inputLine = in.readLine()) != null)
                            captchaPic += inputLine;
                    }

                    final byte[] picture = Base64.decode(captchaPic, Base64.DEFAULT);
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(
                            picture, 0, picture.length);

                    // Views may only be touched on the UI thread, so the result is posted back
                    // instead of set from this worker thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            captchaImage.setTag(connection.getHeaderField("hc-id"));
                            captchaImage.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Records the lock in landscapeLocked; showScreen calls this for screen 1 and
     * unlockOrientation for any other.
     */
    private void lockLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        landscapeLocked = true;
    }

    private void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        landscapeLocked = false;
    }

    /**
     * Wires each help icon to AppSettings.showHelp with its topic key; it must run after
     * setContentView, because the icons come from the inflated layout.
     */
    private void setupHelpButtons() {
        ImageView hlp_gateway = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.hlp_gateway),
                hlp_software = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.hlp_software),
                hlp_missions = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.hlp_missions),
                hlp_shop = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.hlp_shop),
                hlp_connection = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.hlp_connection),
                hlp_files = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.help_files);
        hlp_gateway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.showHelp("gateway");
            }
        });
        hlp_software.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.showHelp("software");
            }
        });
        hlp_missions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.showHelp("missions");
            }
        });
        hlp_shop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.showHelp("shop");
            }
        });
        hlp_connection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.showHelp("connection");
            }
        });
        hlp_files.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.showHelp("file");
            }
        });
    }

    /**
     * Request code 9001 sends the result through onActivityResult to handleGplusRegister;
     * startGplusConnect uses 9002 for the account-linking path.
     */
    private void startGplusSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(gplusClient);
        startActivityForResult(signInIntent, 9001);
    }

    /**
     * Connection failures of the auto-managed sign-in client are ignored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Only one callback is kept; it runs when permission request 501 comes back granted.
     */
    public void setPermissionCallback(Runnable callback) {
        permissionCallback = callback;
    }

    /**
     * Appends a "- " line, using a newline separator only when text is already shown, and
     * schedules that line's removal 7000 ms later. Example: adding a, then b gives "- a\n- b"; the
     * first timer cuts the text at the first newline, leaving "- b", and the second finds no
     * newline and clicks the clear button, which empties and hides the panel.
     */
    public void addNotification(String txt) {
        if (!notiText.getText().toString().equals(""))
            notiText.append("\n");
        notiText.append("- " + txt);
        getInstance().notiLayout.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String notification = commandCenter.notiText.getText().toString();
                int index = notification.indexOf("\n");
                if (index == -1)
                    clearNotiButton.callOnClick();
                else {
                    notification = notification.substring(index + 1, notification.length());
                    commandCenter.notiText.setText(notification);
                }
            }
        }, 7000);
    }

    /**
     * Every screen change goes through here: it clears the chat draft, hides every frame, plays
     * the swipe sound and sets the orientation. It then decides which nav icons are visible,
     * revealing them step by step from tutorial preferences and sending the first pending step's
     * text to the terminal through UserController.
     */
    public void showScreen(int screen) {
        chatManager.chatDraft = "";
        hardwareScreen.frame.setVisibility(View.GONE);
        connectionFrame.setVisibility(View.GONE);
        softwareFrame.setVisibility(View.GONE);
        chatContainer.setVisibility(View.GONE);
        missionsFrame.setVisibility(View.GONE);
        desktopFrame.setVisibility(View.GONE);
        rankingFrame.setVisibility(View.GONE);
        filesFrame.setVisibility(View.GONE);
        shopFrame.setVisibility(View.GONE);
        guildFrame.setVisibility(View.GONE);
        emailFrame.setVisibility(View.GONE);
        settingsFrame.setVisibility(View.GONE);
        helpFrame.setVisibility(View.GONE);
        SoundManager.playWithVolume(net.pelvania.hackers.abc.R.raw.swipe2, 1);
        if (screen == 1)
            lockLandscape();
        else
            unlockOrientation();

        // During the tutorial only the unlocked screens are shown
        if (ServerClock.level < 50 &&
                AppSettings.getPref("tutorials_finished", this).equals("")) {
            // One params object is reused; whichever branch runs puts its own txt before calling
            // terminalclearAction.
            JSONObject params = new JSONObject();
            connectionImage.setVisibility(View.GONE);
            missionsImage.setVisibility(View.GONE);
            softwareImage.setVisibility(View.GONE);
            hardwareImage.setVisibility(View.GONE);
            filesImage.setVisibility(View.GONE);
            rankingImage.setVisibility(View.GONE);
            if (AppSettings.getPref("tutorial_desktop", this).equals("")) {
                desktopFrame.setVisibility(View.GONE);
                try {
                    params.put("txt", AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.tutorial_desktop));
                    UserController.getInstance().terminalclearAction(params);
                } catch (JSONException ignored) {
                }
            } else if (AppSettings.getPref("tutorial_daily_package", this).equals("")) {
                try {
                    params.put("txt", AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.tutorial_open_daily_package));
                    UserController.getInstance().terminalclearAction(params);
                } catch (JSONException ignored) {
                }
            } else {
                // From here on, each completed step leaves its icon visible and the chain stops at
                // the first empty preference, so a step's text is sent only after all earlier
                // steps are done.
                connectionImage.setVisibility(View.VISIBLE);
                if (AppSettings.getPref("tutorial_connection_manager", this).equals("")) {
                    try {
                        params.put("txt", AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.tutorial_connection_manager));
                        UserController.getInstance().terminalclearAction(params);
                    } catch (JSONException ignored) {
                    }
                } else if (AppSettings.getPref("tutorial_add_ip", this).equals("")) {
                    try {
                        params.put("txt", AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.tutorial_add_ip));
                        UserController.getInstance().terminalclearAction(params);
                    } catch (JSONException ignored) {
                    }
                } else if (AppSettings.getPref("tutorial_connect_ip", this).equals("")) {
                    try {
                        params.put("txt", AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.tutorial_connect_ip));
                        // The tutorial target is set before the text is shown, so the connect step
                        // has an address to work with.
                        AppSettings.setTutorialTarget("192.168.0.1");
                        UserController.getInstance().terminalclearAction(params);
                    } catch (JSONException ignored) {
                    }
                } else {
                    hardwareImage.setVisibility(View.VISIBLE);
                    if (AppSettings.getPref("tutorial_upgrade_cpu", this).equals("")) {
                        try {
                            params.put("txt", AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.tutorial_upgrade_cpu));
                            UserController.getInstance().terminalclearAction(params);
                        } catch (JSONException ignored) {
                        }
                    } else {
                        softwareImage.setVisibility(View.VISIBLE);
                        if (AppSettings.getPref("tutorial_upgrade_passcrack", this).equals("")) {
                            try {
                                params.put("txt", AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.tutorial_upgrade_passcrack));
                                UserController.getInstance().terminalclearAction(params);
                            } catch (JSONException ignored) {
                            }
                        } else {
                            missionsImage.setVisibility(View.VISIBLE);
                            if (AppSettings.getPref("tutorial_missions", this).equals("")) {
                                try {
                                    params.put("txt", AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.tutorial_missions));
                                    UserController.getInstance().terminalclearAction(params);
                                } catch (JSONException ignored) {
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Past the tutorial, all six nav icons are shown; the desktop and messages icons are
            // never changed by this method.
            connectionImage.setVisibility(View.VISIBLE);
            missionsImage.setVisibility(View.VISIBLE);
            softwareImage.setVisibility(View.VISIBLE);
            hardwareImage.setVisibility(View.VISIBLE);
            filesImage.setVisibility(View.VISIBLE);
            rankingImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes activity results: 1001 re-queries purchases and refreshes the open ProcessScreen,
     * while 9001 and 9002 are the two Google sign-in flows. Exceptions from the refresh and from
     * reading the sign-in results are swallowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The refresh goes through the static ProcessScreen.instance; if it throws, for example
        // because that field is null, the exception is ignored.
        if (requestCode == 1001) {
            queryPurchases();
            try {
                ProcessScreen.instance.refresh();
            } catch (Exception ignored) {
            }
        }
        try {
            if (requestCode == 9001) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleGplusRegister(result);
            }
            if (requestCode == 9002) {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleGplusConnect(result);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The positive button disconnects RequestSender and finishes the activity; the other buttons
     * only close the dialog.
     */
    @Override
    public void onBackPressed() {
        DialogHelper.showConfirmDialog(this, "Disconnect ?",
                "Are you sure you want to exit?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                RequestSender.instance.disconnect();
                                finish();
                                break;
                            default:
                                break;
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Sets up the whole activity in a fixed order: window flags, static instance, sign-in and
     * invitation clients, billing binding, view lookups, screen objects, the broadcast receiver
     * and the click listeners. It ends by holding a wake lock and starting the connecting-text
     * blink.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        // instance is assigned here, early, because later steps such as the hide_b_chat lookup
        // pass getInstance() as the context.
        App.getInstance().setCurrentActivity(this);
        instance = this;
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The ID token is requested with the app's web client id; both Google handlers read it
        // from the sign-in account.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(net.pelvania.hackers.abc.R.string.default_web_client_id))
                .requestEmail()
                .build();
        // enableAutoManage ties the client's connect and disconnect to this activity's lifecycle,
        // which is why onStart and onStop only manage inviteClient.
        gplusClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        MessageController.getInstance();
        UserController.getInstance();
        UserController.createTerminal();
        lockLandscape();
        chatManager = new ChatManager();
        setContentView(net.pelvania.hackers.abc.R.layout.activity_command_center);
        // The billing service is bound by action with an explicit package; any exception from the
        // bind is ignored, which leaves billingService null.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        try {
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ignored) {
        }
        inviteClient = new GoogleApiClient.Builder(this).addApi(AppInvite.API).build();
        // Checks for a pending app invitation without launching its deep link; on success the
        // invitation id is stored as the referer preference, which later logins and registrations
        // send.
        AppInvite.AppInviteApi.getInvitation(inviteClient, this, false)
                .setResultCallback(new ResultCallback<AppInviteInvitationResult>() {
                    @Override
                    public void onResult(AppInviteInvitationResult result) {
                        if (result.getStatus().isSuccess()) {
                            String invitationId = AppInviteReferral.getInvitationId(result.getInvitationIntent());
                            AppSettings.setPref("referer", invitationId, App.getInstance().getCurrentActivity());
                        } else {
                            Toast.makeText(App.getInstance().getCurrentActivity(), "Ah Fuck", Toast.LENGTH_LONG);
                        }
                    }
                });
        tutorialButton1 = (Button) findViewById(net.pelvania.hackers.abc.R.id.tut_1);
        tutorialButton2 = (Button) findViewById(net.pelvania.hackers.abc.R.id.tut_2);
        tutorialButton3 = (Button) findViewById(net.pelvania.hackers.abc.R.id.tut_3);
        tutorialButton4 = (Button) findViewById(net.pelvania.hackers.abc.R.id.tut_4);
        tutorialButton5 = (Button) findViewById(net.pelvania.hackers.abc.R.id.tut_5);
        tutorialButton6 = (Button) findViewById(net.pelvania.hackers.abc.R.id.tut_6);
        chatButtonLayout = (LinearLayout) findViewById(net.pelvania.hackers.abc.R.id.chat_b);
        // A stored value of 1 hides the chat button; any other value, including empty, shows it.
        if (AppSettings.getPref("hide_b_chat", commandCenter.getInstance())
                .equals("1")) {
            chatButtonLayout.setVisibility(View.GONE);
        } else {
            chatButtonLayout.setVisibility(View.VISIBLE);
        }
        mainLoggedInLayout = (LinearLayout) findViewById(net.pelvania.hackers.abc.R.id.main_loggedin);
        mainNotLoggedInLayout = (RelativeLayout) findViewById(net.pelvania.hackers.abc.R.id.main_not_logged_in);
        connectingText = (TextView) findViewById(net.pelvania.hackers.abc.R.id.connectingLayout);
        loginLayout = (LinearLayout) findViewById(net.pelvania.hackers.abc.R.id.loginLayout);
        loginGoogleLayout = (LinearLayout) findViewById(net.pelvania.hackers.abc.R.id.login_g);
        registerLayout = (LinearLayout) findViewById(net.pelvania.hackers.abc.R.id.registerLayout);
        alphaLayout = (LinearLayout) findViewById(net.pelvania.hackers.abc.R.id.alpha_layout);
        notConnectingText = (TextView) findViewById(net.pelvania.hackers.abc.R.id.not_connecting);
        forumHelpText = (TextView) findViewById(net.pelvania.hackers.abc.R.id.forum_help_register);
        chatLastText = (TextView) findViewById(net.pelvania.hackers.abc.R.id.txt_chat_last);
        otherMethodText = (TextView) findViewById(net.pelvania.hackers.abc.R.id.other_method);
        resetPassText = (TextView) findViewById(net.pelvania.hackers.abc.R.id.reset_pass);
        chatLastImage = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.img_chat_last);
        gplusImage = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.gplus);
        gplusImage2 = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.gplus2);
        notiText = (TextView) findViewById(net.pelvania.hackers.abc.R.id.noti_text);
        notiLayout = (LinearLayout) findViewById(net.pelvania.hackers.abc.R.id.alert_layout);
        clearNotiButton = (Button) findViewById(net.pelvania.hackers.abc.R.id.clear_noti);
        openShopLayout = (LinearLayout) findViewById(net.pelvania.hackers.abc.R.id.dash_open_shop);
        // The alpha banner appears only when a server preference is stored and it is not live;
        // empty counts as live.
        if (!AppSettings.getPref("server", App.getInstance().getContext()).equals("live") &&
                !AppSettings.getPref("server", App.getInstance().getContext())
                        .equals("")) {
            alphaLayout.setVisibility(View.VISIBLE);
        } else {
            alphaLayout.setVisibility(View.GONE);
        }
        // ServerClock keeps these stat views; the cash, dash and mail listeners below reuse the
        // same references.
        ServerClock.statCash = (TextView) findViewById(net.pelvania.hackers.abc.R.id.stat_cash);
        ServerClock.statDash = (TextView) findViewById(net.pelvania.hackers.abc.R.id.stat_dash);
        ServerClock.statRep = (TextView) findViewById(net.pelvania.hackers.abc.R.id.stat_rep);
        ServerClock.statMail = (TextView) findViewById(net.pelvania.hackers.abc.R.id.stat_mail);
        mailTitleText = (TextView) findViewById(net.pelvania.hackers.abc.R.id.mail_title);
        gplusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGplusSignIn();
            }
        });
        gplusImage2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGplusSignIn();
            }
        });
        // Loaded before the receiver is registered, because an ACTION_LOGIN broadcast reads these
        // values.
        savedUser = AppSettings.getPref("user", this);
        savedPass = AppSettings.getSecretPref("pass", this);
        lastLoginMethod = AppSettings.getPref("last_login_method", this);
        // The screen objects are created after the layout is inflated and each receives this
        // activity; several are static so the static show helpers can reach them.
        hardwareScreen = new ChatScreen(this);
        softwareScreen = new SoftwarePanel(this);
        missionHelper = new MissionScreen(this);
        connectionHelper = new ConnectionScreen(this);
        shopScreen = new ShopPanel(this);
        mailScreen = new MailScreen(this);
        mailHelper = new MailHelper(this);
        settingsScreen = new SettingsPanel(this);
        rankingHelper = new RankPanel(this);
        fileScreen = new FileScreen(this);
        desktopHelper = new DashboardScreen(this);
        // Each tutorial button opens a fixed external link through AppSettings.openUrl with the
        // application context.
        tutorialButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.openUrl("https://forum.example/viewtopic.php?f=24&t=473",
                        getApplicationContext());
            }
        });
        tutorialButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.openUrl("https://youtu.be/psr2lL7YQsE",
                        getApplicationContext());
            }
        });
        tutorialButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.openUrl("https://www.youtube.com/watch?v=fuw6fCOG4Pc",
                        getApplicationContext());
            }
        });
        tutorialButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.openUrl("https://www.youtube.com/watch?v=_cus1dr40E8",
                        getApplicationContext());
            }
        });
        tutorialButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.openUrl("https://www.youtube.com/watch?v=hP6uMitPVpo",
                        getApplicationContext());
            }
        });
        tutorialButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.openUrl("https://www.youtube.com/watch?v=sMNpLxXoMs4",
                        getApplicationContext());
            }
        });
        // Blinks a trailing underscore on the connecting text
        final Runnable blinkRunnable = new Runnable() {
            @Override
            public void run() {
                String text = connectingText.getText().toString();
                if (text.substring(text.length() - 1).equals("_"))
                    connectingText.setText(text.substring(0, text.length() - 1));
                else
                    connectingText.setText(text + "_");
                // Re-posts itself every 500 ms until the ACTION_CONNECTED branch removes it; the
                // error branch posts it again when a live connection drops.
                handler.postDelayed(this, 500);
            }
        };

        notConnectingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.openUrl("https://forum.example/viewforum.php?f=3", App.getInstance().getContext());
            }
        });
        forumHelpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.openUrl("http://forum.example/viewtopic.php?f=4&t=279", App.getInstance().getContext());
            }
        });
        // The mail stat and the mail title both reset the panels and then open the inbox.
        ServerClock.statMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMainScreen();
                mailHelper.showInbox();
            }
        });
        mailTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMainScreen();
                mailHelper.showInbox();
            }
        });
        // Tapping the cash stat resets the panels and opens the first shop tab.
        ServerClock.statCash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainScreen();
                shopScreen.loadFirstTab();
            }
        });
        // Also triggered by addNotification when its last queued line expires.
        clearNotiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notiText.setText("");
                notiLayout.setVisibility(View.GONE);
            }
        });
        // One receiver handles every registered action with independent checks, one after another.
        // Login requests choose the login path, connected stops the blink and the pending kill,
        // connecting shows the connecting text, and error or disconnect shows it too and may
        // reconnect.
        eventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With gplus as the last method, Google sign-in starts again; with a saved
                // password, login(false) still also needs a saved user; otherwise the Google login
                // choice is shown with the other forms hidden.
                if (intent.getAction().equals(RequestSender.ACTION_LOGIN)) {
                    if (lastLoginMethod.equals("gplus")) {
                        startGplusSignIn();
                    } else if (!savedPass.equals("")) {
                        login(false);
                    } else {
                        loginGoogleLayout.setVisibility(View.VISIBLE);
                        loginLayout.setVisibility(View.GONE);
                        registerLayout.setVisibility(View.GONE);
                        connectingText.setVisibility(View.GONE);
                    }
                }

                if (intent.getAction().equals(RequestSender.ACTION_CONNECTED)) {
                    connected = true;
                    SoundManager.playWithVolume(net.pelvania.hackers.abc.R.raw.connected, 0.7f);
                    try {
                        // Removing the kill runnable here also cancels a shutdown scheduled by
                        // onPause while the connection was being restored.
                        handler.removeCallbacks(blinkRunnable);
                        handler.removeCallbacks(killAppRunnable);
                    } catch (Exception ignored) {
                    }
                    notConnectingText.setVisibility(View.GONE);

                }
                if (intent.getAction().equals(RequestSender.ACTION_CONNECTING)) {
                    loginLayout.setVisibility(View.GONE);
                    loginGoogleLayout.setVisibility(View.GONE);
                    registerLayout.setVisibility(View.GONE);
                    connectingText.setVisibility(View.VISIBLE);
                    setLoggedIn(false);
                }
                // Example: the first error after a connection plays the sound, restarts the blink
                // and calls App.reconnect; connected is then false, so further errors during the
                // reconnect only reset the UI.
                if (intent.getAction().equals(RequestSender.ACTION_ERROR) ||
                        intent.getAction().equals(RequestSender.ACTION_DISCONNECTED)) {
                    if (connected) {
                        SoundManager.playWithVolume(net.pelvania.hackers.abc.R.raw.computer_error, 0.1f);
                        handler.post(blinkRunnable);
                        App.reconnect();
                    }
                    connected = false;
                    loginLayout.setVisibility(View.GONE);
                    loginGoogleLayout.setVisibility(View.GONE);
                    registerLayout.setVisibility(View.GONE);
                    connectingText.setVisibility(View.VISIBLE);
                    setLoggedIn(false);
                }
                // The listener is attached again on every broadcast; the tag on the last-chat text
                // is the value handed to chatManager.open after the chat tab is opened.
                chatLastText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messagesImage.callOnClick();
                        chatManager.open((String) v.getTag());
                    }
                });
            }
        };
        // Connection-lost and refresh actions are registered too, but none of the receiver's
        // branches match them.
        IntentFilter filter = new IntentFilter();
        filter.addAction(RequestSender.ACTION_CONNECTING);
        filter.addAction(RequestSender.ACTION_CONNECTED);
        filter.addAction(RequestSender.ACTION_ERROR);
        filter.addAction(RequestSender.ACTION_DISCONNECTED);
        filter.addAction(RequestSender.ACTION_CONNECTION_LOST);
        filter.addAction(RequestSender.ACTION_LOGIN);
        filter.addAction(AppSettings.ACTION_REFRESH);
        // Registered with LocalBroadcastManager on the application context; onDestroy unregisters
        // the same receiver.
        LocalBroadcastManager.getInstance(App.getInstance().getContext()).registerReceiver(eventReceiver, filter);
        ((EditText) findViewById(net.pelvania.hackers.abc.R.id.txt_user)).setText(savedUser);
        ((EditText) findViewById(net.pelvania.hackers.abc.R.id.txt_pass)).setText(savedPass);
        final TextView other_method = (TextView) findViewById(net.pelvania.hackers.abc.R.id.other_method);
        final Button loginButton = (Button) findViewById(net.pelvania.hackers.abc.R.id.btn_login),
                registerGoButton = (Button) findViewById(net.pelvania.hackers.abc.R.id.btn_register_go),
                regButton = (Button) findViewById(net.pelvania.hackers.abc.R.id.btn_register),
                regCancelButton = (Button) findViewById(net.pelvania.hackers.abc.R.id.reg_cancel);
        // Switches from the Google choice back to the password form.
        other_method.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerLayout.setVisibility(View.GONE);
                loginGoogleLayout.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
            }
        });
        // Setting manualLogin before login(false) lets the form be sent even when no credentials
        // were saved.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playWithVolume(net.pelvania.hackers.abc.R.raw.click_on, 0.1f);
                manualLogin = true;
                login(false);
            }
        });
        // The button stays disabled for 2000 ms after a press, so a second tap in that time does
        // nothing.
        regButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoundManager.playWithVolume(net.pelvania.hackers.abc.R.raw.click_on, 0.1f);
                manualLogin = true;
                regButton.setEnabled(false);
                login(true);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        regButton.setEnabled(true);
                    }
                }, 2000);
            }
        });
        regCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                registerLayout.setVisibility(View.GONE);
                loginGoogleLayout.setVisibility(View.GONE);
                loginLayout.setVisibility(View.VISIBLE);
            }
        });
        // Opening the register form always fetches a new captcha.
        registerGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginLayout.setVisibility(View.GONE);
                loginGoogleLayout.setVisibility(View.GONE);
                registerLayout.setVisibility(View.VISIBLE);
                loadCaptcha();
            }
        });
        resetPassText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The JSON that InputDialog hands back with the entered address is sent unchanged
                // to user/request_pass.
                InputDialog.getInstance().prompt(AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.tit_your_email),
                        new ResponseCallback() {
                            @Override
                            public boolean onResponse(JSONObject json) {
                                RequestSender.instance.send("user", "request_pass", json);
                                return false;
                            }
                        });
            }
        });
        // The screen-dim wake lock is held from here until onDestroy releases it.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        wakeLock.acquire();
        connectionImage = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.img_connection);
        softwareImage = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.img_software);
        hardwareImage = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.img_hardware);
        messagesImage = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.img_messages);
        missionsImage = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.img_missions);
        desktopImage = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.img_desktop);
        rankingImage = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.img_ranking);
        filesImage = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.img_files);
        helpImage = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.img_help);
        captchaImage = (ImageView) findViewById(net.pelvania.hackers.abc.R.id.img_captcha);
        // Tapping the captcha fetches a new one; the failed-registration path uses the same click.
        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadCaptcha();
            }
        });
        connectionFrame = findViewById(net.pelvania.hackers.abc.R.id.frame_connection);
        softwareFrame = findViewById(net.pelvania.hackers.abc.R.id.frame_software);
        chatContainer = findViewById(net.pelvania.hackers.abc.R.id.chat_container);
        hardwareFrame = findViewById(net.pelvania.hackers.abc.R.id.frame_hardware);
        missionsFrame = findViewById(net.pelvania.hackers.abc.R.id.frame_missions);
        desktopFrame = findViewById(net.pelvania.hackers.abc.R.id.frame_desktop);
        helpFrame = findViewById(net.pelvania.hackers.abc.R.id.frame_help);
        rankingFrame = findViewById(net.pelvania.hackers.abc.R.id.frame_ranks);
        filesFrame = findViewById(net.pelvania.hackers.abc.R.id.frame_files);
        shopFrame = findViewById(net.pelvania.hackers.abc.R.id.frame_shop);
        guildFrame = findViewById(net.pelvania.hackers.abc.R.id.frame_guild);
        emailFrame = findViewById(net.pelvania.hackers.abc.R.id.frame_email);
        settingsFrame = findViewById(net.pelvania.hackers.abc.R.id.frame_settings);
        setupHelpButtons();
        messagesImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChatScreen();
            }
        });
        // The connection-manager step is marked done before showMainScreen runs, so the tutorial
        // chain in showScreen already moves on to the add-ip step for this screen change.
        connectionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.getPref("tutorial_connection_manager", commandCenter.getInstance()).equals("")) {
                    AppSettings.setPref("tutorial_connection_manager", "1", commandCenter.getInstance());
                }
                showMainScreen();
                currentScreen = TAB_CONNECTION;
                connectionHelper.show();
            }
        });
        softwareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoftwareScreen();
            }
        });
        // currentScreen is set after the helper because the helper itself does not touch it.
        hardwareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHardwareScreen();
                currentScreen = TAB_HARDWARE;
            }
        });
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainScreen();
                helpFrame.setVisibility(View.VISIBLE);
            }
        });
        // Marking tutorial_missions also marks the whole tutorial finished, so from then on
        // showScreen shows every nav icon even below level 50.
        missionsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.getPref("tutorial_missions", commandCenter.getInstance()).equals("")) {
                    AppSettings.setPref("tutorial_missions", "1", commandCenter.getInstance());
                    AppSettings.setPref("tutorials_finished", "1", commandCenter.getInstance());
                }
                showMainScreen();
                missionsFrame.setVisibility(View.VISIBLE);
                missionHelper.show();
            }
        });
        // The desktop step is marked on every tap; setLoggedIn's hardware reply reads the same
        // flag to reopen the desktop after login.
        desktopImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.setPref("tutorial_desktop", "1", commandCenter.getInstance());
                showMainScreen();
                desktopHelper.show();
            }
        });
        rankingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainScreen();
                rankingFrame.setVisibility(View.VISIBLE);
                rankingHelper.refresh();
            }
        });
        filesImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMainScreen();
                fileScreen.show();
                currentScreen = TAB_FILES;
            }
        });
        // Each tap opens a new ProcessScreen; the open-shop layout forwards its taps here.
        ServerClock.statDash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ProcessScreen().show();
            }
        });
        openShopLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServerClock.statDash.callOnClick();
            }
        });
        // Startup checks run 2000 ms after creation rather than during it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppSettings.runStartupChecks(App.getInstance().getContext());
            }
        }, 2000);
        // The blink starts at once, while the first connection is still being made.
        handler.post(blinkRunnable);
        TextView tos = (TextView) findViewById(net.pelvania.hackers.abc.R.id.tos);
        tos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty server preference is treated as live, matching the alpha banner check,
                // before the terms host is looked up.
                String server = AppSettings.getPref("server", App.getInstance().getContext());
                if (server.equals("")) {
                    server = "live";
                }
                AppSettings.openUrl("http://" +
                                RequestSender.tosHosts.get(server) + "/tos/",
                        getApplicationContext());
            }
        });
    }

    /**
     * Each cleanup step has its own try so that one failure does not skip the rest; the billing
     * unbind runs only while a service is bound, and super.onDestroy comes last.
     */
    @Override
    protected void onDestroy() {
        try {
            wakeLock.release();
        } catch (Exception ignored) {
        }
        try {
            LocalBroadcastManager.getInstance(App.getInstance().getContext()).unregisterReceiver(eventReceiver);
        } catch (Exception ignored) {
        }
        try {
            RequestSender.instance.disconnect();
        } catch (Exception ignored) {
        }
        try {
            stopService(RequestSender.SERVICE_INTENT);
        } catch (Exception ignored) {
        }
        if (billingService != null) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    /**
     * Schedules killAppRunnable 30000 ms ahead; onStart, onResume and the connected broadcast
     * remove it, so returning within 30 s keeps the process alive.
     */
    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        handler.postDelayed(killAppRunnable, 30000);
    }

    /**
     * Only request 501 is handled: a first result of granted runs the stored callback, and a
     * denial or an empty result shows a localized toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 501:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionCallback.run();
                } else {
                    Toast.makeText(App.getInstance().getCurrentActivity(),
                            AppSettings.getLocalizedString(net.pelvania.hackers.abc.R.string.qr_code_permission)
                            , Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Re-registers this instance as the current activity after a restore, so the static helpers
     * find it.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        App.getInstance().setCurrentActivity(this);
        instance = this;
    }

    /**
     * The pending kill is removed before the current activity and instance are reassigned;
     * super.onResume sits inside the try, so any exception from it is ignored.
     */
    @Override
    protected void onResume() {
        try {
            handler.removeCallbacks(killAppRunnable);
        } catch (Exception ignored) {
        }
        try {
            App.getInstance().setCurrentActivity(this);
            instance = this;
            super.onResume();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears paused, connects the invitation client and cancels a pending kill before reassigning
     * instance.
     */
    @Override
    protected void onStart() {
        super.onStart();
        paused = false;
        inviteClient.connect();
        App.getInstance().setCurrentActivity(this);
        try {
            handler.removeCallbacks(killAppRunnable);
        } catch (Exception ignored) {
        }
        instance = this;
    }

    /**
     * Disconnects the invitation client connected in onStart; failures are ignored.
     */
    @Override
    protected void onStop() {
        paused = true;
        super.onStop();
        try {
            inviteClient.disconnect();
        } catch (Exception ignored) {
        }
    }

    /**
     * showScreen clears the chat draft before the check below, so after this call the draft is
     * empty and the default conversation is opened.
     */
    public void showChatScreen() {
        showScreen(TAB_CHAT);
        chatContainer.setVisibility(View.VISIBLE);
        if (chatManager.chatDraft.equals(""))
            chatManager.open(chatManager.defaultMessage);
    }

    /**
     * Uses request 9002, so onActivityResult sends the result to handleGplusConnect, which links
     * the account instead of logging in.
     */
    public void startGplusConnect() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(gplusClient);
        startActivityForResult(signInIntent, 9002);
    }
}
