package net.pelvania.hackers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import net.pelvania.hackers.Modules.network.RequestSender;

/**
 * The application: starts the connection service and remembers the activity in front.
 */
public class App extends Application {
    private static App instance;
    private Activity currentActivity;

    public static App getInstance() {
        return instance;
    }

    /**
     * Connects again after the connection was lost.
     */
    public static void reconnect() {
        RequestSender.instance.connect();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startService(RequestSender.SERVICE_INTENT);
    }

    public Context getContext() {
        return getApplicationContext();
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
