package net.pelvania.hackers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import gameserver.GameServer;
import keystore.AndroidKeyStore;

import java.lang.reflect.Field;
import java.security.Security;
import java.util.function.BooleanSupplier;

import net.pelvania.hackers.Modules.network.RequestSender;
import net.pelvania.hackers.abc.R;
import net.pelvania.hackers.util.SoundManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part: the game-server stand-in on the port that the hackers.server setting names,
 * the Android Keystore stand-in, the RequestSender service that App started, and commandCenter.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected static GameServer server;
    protected ActivityController<commandCenter> controller;
    protected commandCenter activity;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new GameServer(Integer.parseInt(System.getProperty("hackers.server").split(":")[1]));
        }
        server.requests.clear();
        Security.addProvider(new AndroidKeyStore());
        if (soundPool() != null) {
            shadowOf(soundPool()).clearPlayed();
        }
    }

    private static SoundPool soundPool() throws Exception {
        Field field = SoundManager.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return (SoundPool) field.get(null);
    }

    /** Whether SoundManager played that sound in this test. */
    protected static boolean played(int sound) throws Exception {
        return shadowOf(soundPool()).wasResourcePlayed(sound);
    }

    /**
     * Lets replies still on their way land in this test, then ends the activity, so that its
     * receiver leaves the local broadcasts, which the process keeps from test to test.
     */
    @After
    public void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (activity != null && !activity.isDestroyed()) {
            controller.destroy();
        }
    }

    /** Launches the app, then creates the service that App started, as a phone does; runs until connected. */
    protected void launch() {
        controller = Robolectric.buildActivity(commandCenter.class).setup();
        activity = controller.get();
        Robolectric.buildService(RequestSender.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        await(() -> !shown(R.id.not_connecting));
    }

    /** Logs in by name and password from the login fields. */
    protected void login(String name, String pass) {
        if (!shown(R.id.loginLayout)) {
            click(R.id.other_method);
        }
        ((EditText) view(R.id.txt_user)).setText(name);
        ((EditText) view(R.id.txt_pass)).setText(pass);
        click(R.id.btn_login);
    }

    /** A new account at that level, logged in, its hardware shown. */
    protected void loggedIn(String name, int level) {
        server.addAccount(name, "secret", level);
        launch();
        login(name, "secret");
        await(() -> shown(R.id.frame_hardware));
    }

    /** Runs the main looper until the condition holds, for at most five seconds. */
    protected void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; the server had " + server.requests);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    protected boolean shown(int id) {
        return view(id).isShown();
    }

    protected void click(int id) {
        click(view(id));
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
