package net.pelvania.hackers.software;

import android.app.Activity;

/**
 * The mail screen's holder; the inbox itself is MailHelper.
 */
public class MailScreen {
    public MailScreen(Activity a) {
    }
}
