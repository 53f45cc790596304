/*
 * Wires up the settings frame of the host activity: two tabs, server and language choices, a
 * chat-button toggle, a chat line limit, an email verification request, sharing, account linking
 * and a DASH balance section. The constructor looks up every view, sets the server radio and chat
 * checkbox from saved preferences, and attaches listeners that write preferences through
 * AppSettings. refresh shows the frame and syncs the email row, line count, language switch and
 * link row from saved state. It then hides the DASH buttons and calls loadDash, whose getDash
 * callback fills the fields and shows the buttons again.
 */
package net.pelvania.hackers.software;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Modules.PelvaniaOverrides.PelvaniaTabHost;
import net.pelvania.hackers.Modules.network.RequestSender;
import net.pelvania.hackers.abc.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.util.AppSettings;
import net.pelvania.hackers.util.DialogHelper;
import net.pelvania.hackers.util.Logger;
import net.pelvania.hackers.util.ServerClock;
import net.pelvania.hackers.util.callback.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsPanel {
    /**
     * Set by the constructor, so it refers to the most recently built panel.
     */
    public static SettingsPanel instance;
    private int selectedTab = 0;
    private PelvaniaTabHost tabs;
    private RadioButton liveServerButton;
    private RadioButton alphaServerButton;
    private Switch languageSwitch;
    private CheckBox hideChatCheck;
    private TextView dashAddressView;
    private TextView dashBalanceView;
    private TextView bbPriceView;
    private EditText maxLinesEdit;
    private LinearLayout emailSetting;
    private LinearLayout gplusConnectFrame;
    private Button sendMailButton;
    private Button gplusConnectButton;
    private Button convertDashButton;
    private Button dashHelpButton;
    private ImageView copyAddressImage;
    private Button shareButton;

    /**
     * Static, and shareApp starts its chooser on it, so a panel must have been constructed before
     * shareApp is called.
     */
    private static Activity activity;
    private final LinearLayout frame;

    public SettingsPanel(Activity a) {
        instance = this;
        activity = a;
        frame = (LinearLayout) activity.findViewById(R.id.frame_settings);
        tabs = (PelvaniaTabHost) frame.findViewById(R.id.th);
        // setup() must come before addTab because this TabHost is found in a layout rather than
        // hosted by a TabActivity.
        tabs.setup();

        TabHost.TabSpec ts = tabs.newTabSpec("Account");
        ts.setContent(R.id.tab1);
        ts.setIndicator("Account");
        tabs.addTab(ts);

        ts = tabs.newTabSpec("Other");
        ts.setContent(R.id.tab2);
        ts.setIndicator("Other");
        tabs.addTab(ts);

        liveServerButton = (RadioButton) frame.findViewById(R.id.rb_server_live);
        alphaServerButton = (RadioButton) frame.findViewById(R.id.rb_server_alpha);
        languageSwitch = (Switch) frame.findViewById(R.id.switch_device_language);
        hideChatCheck = (CheckBox) frame.findViewById(R.id.chk_chat_hide);
        dashAddressView = (TextView) frame.findViewById(R.id.dash_address);
        dashBalanceView = (TextView) frame.findViewById(R.id.dash_balance);
        bbPriceView = (TextView) frame.findViewById(R.id.bb_per_dash);
        maxLinesEdit = (EditText) frame.findViewById(R.id.max_lines);

        // Any stored value other than "alpha" checks the live button.
        String server = AppSettings.getPref("server", App.getInstance().getContext());

        if (server.equals("alpha"))
            alphaServerButton.setChecked(true);
        else
            liveServerButton.setChecked(true);

        // Checked means follow the device language ("default") and unchecked means English ("en").
        // The preference is written and a restart dialog shown only when the choice differs from
        // AppSettings.getLocale(), so a setChecked that matches the current locale does nothing.
        languageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                String currentLocale = AppSettings.getLocale();
                String loc = "en";
                if (isChecked) {
                    if (!currentLocale.equals("default")) {
                        loc = "default";
                        AppSettings.setPref("locale", loc, App.getInstance().getContext());
                        AppSettings.showRestartDialog(R.string.txt_restart_game_question, R.string.msg_are_you_sure_restart_game);
                    }
                } else {
                    if (!currentLocale.equals("en")) {
                        loc = "en";
                        AppSettings.setPref("locale", loc, App.getInstance().getContext());
                        AppSettings.showRestartDialog(R.string.txt_restart_game_question, R.string.msg_are_you_sure_restart_game);
                    }
                }
            }
        });

        // No check is made here. Every click saves "live" and shows the restart dialog, even if
        // live was already selected.
        liveServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.setPref("server", "live", App.getInstance().getContext());
                AppSettings.showRestartDialog(R.string.txt_switch_server, R.string.msg_switch_server_complete);
            }
        });

        alphaServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Alpha needs a ServerClock.level of at least 500; below that only a toast appears
                // and the saved server is left alone. The preference is written before the dialog,
                // so pressing the second button still leaves "alpha" saved.
                if (ServerClock.level >= 500) {
                    AppSettings.setPref("server", "alpha", App.getInstance().getContext());

                    DialogHelper.showConfirmDialog(App.getInstance().getCurrentActivity(), AppSettings.getLocalizedString(R.string.txt_switch_server), AppSettings.getLocalizedString(R.string.msg_switch_server_complete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Confirming restarts commandCenter. CLEAR_TOP removes the activities
                            // above it, and NEW_TASK is needed because the start comes from the
                            // application context, not from an activity.
                            Intent i2 = new Intent(App.getInstance().getContext(), commandCenter.class);
                            i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getInstance().getContext().startActivity(i2);

                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });


                } else {
                    Toast.makeText(App.getInstance().getCurrentActivity(), AppSettings.getLocalizedString(R.string.cant_alpha), Toast.LENGTH_SHORT).show();
                }
            }
        });

        emailSetting = (LinearLayout) frame.findViewById(R.id.email_setting);
        gplusConnectFrame = (LinearLayout) frame.findViewById(R.id.gplus_connect);
        shareButton = (Button) frame.findViewById(R.id.btn_share);
        sendMailButton = (Button) frame.findViewById(R.id.sendMailButton);
        gplusConnectButton = (Button) frame.findViewById(R.id.btn_gplus_connect);
        convertDashButton = (Button) frame.findViewById(R.id.dash_convert);
        dashHelpButton = (Button) frame.findViewById(R.id.dash_help);
        copyAddressImage = (ImageView) frame.findViewById(R.id.dash_copy_address);
        sendMailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = AppSettings.getPref("email", App.getInstance().getContext());
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The recipient
                // is mail_verify at the domain mapped to the current server, and the saved email
                // goes in the subject.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "mail_verify@" + RequestSender.domains.get(RequestSender.currentServer), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, email);
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Verification Request");
                App.getInstance().getCurrentActivity().startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
            }
        });

        // The stored flag is the string "1" or "0", and anything other than "1" leaves the box
        // unchecked. The listener is attached after this call, so setting the initial state
        // neither writes the preference nor touches the chat button.
        if(AppSettings.getPref("hide_b_chat",commandCenter.getInstance()).equals("1"))
            hideChatCheck.setChecked(true);
        else

            hideChatCheck.setChecked(false);
        // Writes the flag and at once hides or shows commandCenter's chat button layout, so the
        // change takes effect without a restart.
        hideChatCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    AppSettings.setPref("hide_b_chat","1",commandCenter.getInstance());
                    commandCenter.getInstance().chatButtonLayout.setVisibility(LinearLayout.GONE);
                }
                else {
                    AppSettings.setPref("hide_b_chat","0",commandCenter.getInstance());
                    commandCenter.getInstance().chatButtonLayout.setVisibility(LinearLayout.VISIBLE);
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareApp();
            }
        });

        gplusConnectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                commandCenter.getInstance().startGplusConnect();
            }
        });

        copyAddressImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies whatever dashAddressView shows at that moment. refresh keeps this icon
                // hidden until a getDash reply has filled the address.
                AppSettings.copyToClipboard(dashAddressView.getText().toString(),"Target");
                Toast.makeText(App.getInstance().getCurrentActivity(), AppSettings.getLocalizedString(R.string.txt_copied_to_clip), Toast.LENGTH_SHORT).show();
            }
        });

        // The button hides itself so it can't be pressed again while convertDash is pending. The
        // request has no callback, so the update is timed instead: two seconds later loadDash
        // fetches fresh values and shows the button again if it succeeds.
        convertDashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                convertDashButton.setVisibility(LinearLayout.GONE);
                RequestSender.instance.send("user", "convertDash");
                commandCenter.getInstance().handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadDash();
                    }
                },2000);
            }
        });
        // Starts hidden; only a successful loadDash reply makes it visible.
        convertDashButton.setVisibility(LinearLayout.GONE);

        dashHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings.openUrl("https://forum.example/viewtopic.php?f=3&t=756", commandCenter.getInstance());
            }
        });
        maxLinesEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                int maxLines = 100;
                try {
                    maxLines = Integer.parseInt(maxLinesEdit.getText().toString());
                } catch (Exception ignored) {
                }

                if (maxLines < 10) {
                    maxLines = 10;
                }

                if (maxLines > 300)
                    maxLines = 300;

                AppSettings.setPrefValue("chat_lines", maxLines, App.getInstance().getCurrentActivity());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }
    /**
     * Shares a text/plain store link whose referrer is "1_" followed by the saved user value,
     * through an ACTION_SEND chooser started on the static activity.
     */
    public static void shareApp(){

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String link="Massive Multiplayer Online Hacking Simulator (MMO) https://play.google.com/store/apps/details?id=com.example.game&referrer=1_"
                +AppSettings.getPref("user",App.getInstance().getCurrentActivity())+" \n\n";

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Hackerz Online");
        sendIntent.putExtra(Intent.EXTRA_TEXT, link);
        activity.startActivity(Intent.createChooser(sendIntent,
                "Share via (You will be added automatically to anyone who have this link)"));
    }

    /**
     * Makes the frame visible and re-syncs each control from saved state, then reloads the DASH
     * details.
     */
    public void refresh() {

        String email = AppSettings.getPref("email", App.getInstance().getContext());

        // The email verification row appears only when the saved email is non-empty and ends in
        // "__".
        if (!email.equals("") && email.endsWith("__"))

            emailSetting.setVisibility(LinearLayout.VISIBLE);
        else
            emailSetting.setVisibility(LinearLayout.GONE);

        frame.setVisibility(LinearLayout.VISIBLE);

        // A stored value of 0 or less shows as 100. setText also fires the max-lines watcher,
        // which writes the clamped value back to chat_lines.
        int lines = AppSettings.getIntPref("chat_lines", App.getInstance().getCurrentActivity());

        if (lines <= 0)
            lines = 100;

        maxLinesEdit.setText(String.valueOf(lines));

        // Reads "locale" directly from the default shared preferences, with a missing key treated
        // as "default", so the switch is on unless a specific locale was saved.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(commandCenter.getInstance().getApplication());
        String savedLanguage = pref.getString("locale", "default");

        if (savedLanguage.equals("default"))
            languageSwitch.setChecked(true);
        else
            languageSwitch.setChecked(false);

        // The account-link row is hidden only when the last login method is "gplus".
        String lastLogin = AppSettings.getPref("last_login_method", commandCenter.getInstance().getApplication());

        if (lastLogin.equals("gplus")) {
            gplusConnectFrame.setVisibility(LinearLayout.GONE);

        } else {
            gplusConnectFrame.setVisibility(LinearLayout.VISIBLE);
        }

        // Both controls stay hidden until loadDash's reply has filled the address and the
        // conversion text.
        convertDashButton.setVisibility(LinearLayout.GONE);
        copyAddressImage.setVisibility(LinearLayout.GONE);
        loadDash();
    }

    public void loadDash() {

        // As with other replies, the payload arrives as a JSON string under "data". Fields are
        // read with opt*, so missing keys give empty text or 0 bbs. A parse failure skips
        // everything below it, and the buttons stay hidden.
        RequestSender.instance.send("user", "getDash", null, new ResponseCallback() {
            @Override
            public boolean onResponse(JSONObject data) {

                try {
                    JSONObject obj = new JSONObject(data.optString("data"));
                    dashAddressView.setText(obj.optString("address"));
                    dashBalanceView.setText(obj.optString("dash") + " DASH");
                    bbPriceView.setText(obj.optString("bbprice") + " BB per DASH");
                    convertDashButton.setText(AppSettings.getLocalizedString(R.string.fmt_convert_to_x_bb, obj.optInt("bbs")));

                    // toString(5) pretty-prints with five-space indents. It runs before the
                    // visibility calls, so if it throws, the buttons also stay hidden.
                    Logger.info(data.toString(5));

                    convertDashButton.setVisibility(LinearLayout.VISIBLE);
                    copyAddressImage.setVisibility(LinearLayout.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return true;
            }
        });
    }
}
