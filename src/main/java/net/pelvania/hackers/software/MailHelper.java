package net.pelvania.hackers.software;

import android.app.Activity;

import net.pelvania.hackers.abc.R;

/**
 * The mail inbox.
 */
public class MailHelper extends ListScreen {
    public MailHelper(Activity a) {
        super(a, R.id.frame_email, R.id.lv_mail, "showInbox");
    }

    public void showInbox() {
        show();
    }
}
