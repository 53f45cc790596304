package net.pelvania.hackers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.pelvania.hackers.abc.R;

import org.junit.Test;

/**
 * The start example: starts the game-server stand-in, does the host's part, runs the app until
 * the login choice shows and prints what the screen shows.
 */
public class StartExample extends GameTest {
    @Test
    public void start() {
        launch();
        await(() -> shown(R.id.login_g) || shown(R.id.loginLayout));
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + ((TextView) view).getText() + "]");
        } else if (view.getContentDescription() != null) {
            System.out.println("(" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
