package net.pelvania.hackers.Modules.network;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Controllers.MessageController;
import net.pelvania.hackers.Controllers.UserController;
import net.pelvania.hackers.util.AppSettings;
import net.pelvania.hackers.util.Logger;
import net.pelvania.hackers.util.callback.ResponseCallback;

import org.json.JSONObject;

/**
 * The connection to the game server. Each request is one HTTP POST of
 * {controller, action, params} to the current server's API host, run off the main thread; the
 * reply {controller, action, data} comes back on the main thread. The server keeps the session by
 * a cookie.
 */
public class RequestSender extends Service {
    public static final String ACTION_CONNECTING = "net.pelvania.hackers.CONNECTING";
    public static final String ACTION_CONNECTED = "net.pelvania.hackers.CONNECTED";
    public static final String ACTION_ERROR = "net.pelvania.hackers.ERROR";
    public static final String ACTION_DISCONNECTED = "net.pelvania.hackers.DISCONNECTED";
    public static final String ACTION_CONNECTION_LOST = "net.pelvania.hackers.CONNECTION_LOST";
    public static final String ACTION_LOGIN = "net.pelvania.hackers.LOGIN";
    public static final Intent SERVICE_INTENT = new Intent().setComponent(
            new ComponentName("net.pelvania.hackers", RequestSender.class.getName()));

    public static RequestSender instance;
    public static Map<String, String> apiHosts = new HashMap<>();
    public static Map<String, String> tosHosts = new HashMap<>();
    public static Map<String, String> domains = new HashMap<>();
    public static String currentServer = "live";

    // The system property hackers.server (host:port) points every server at one host, e.g. a
    // local game server.
    static {
        String server = System.getProperty("hackers.server");
        apiHosts.put("live", server != null ? server : "api.hackers.example");
        apiHosts.put("alpha", server != null ? server : "alpha-api.hackers.example");
        tosHosts.put("live", server != null ? server : "www.hackers.example");
        tosHosts.put("alpha", server != null ? server : "alpha.hackers.example");
        domains.put("live", "hackers.example");
        domains.put("alpha", "alpha.hackers.example");
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile String cookie;
    private boolean connected = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        connect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Starts a new session; the first exchange that succeeds announces the connection and asks
     * for a login.
     */
    public void connect() {
        currentServer = AppSettings.getServer();
        cookie = null;
        connected = false;
        broadcast(ACTION_CONNECTING);
        send("user", "ping");
    }

    public void disconnect() {
        cookie = null;
        connected = false;
        broadcast(ACTION_DISCONNECTED);
    }

    public void send(String controller, String action) {
        send(controller, action, null, null);
    }

    public void send(String controller, String action, JSONObject params) {
        send(controller, action, params, null);
    }

    public void send(final String controller, final String action, final JSONObject params,
                     final ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject reply = null;
                try {
                    JSONObject request = new JSONObject();
                    request.put("controller", controller);
                    request.put("action", action);
                    request.put("params", params == null ? new JSONObject() : params);
                    reply = new JSONObject(post(request.toString()));
                } catch (Exception e) {
                    Logger.info(controller + "/" + action + " failed: " + e);
                }
                final JSONObject json = reply;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        receive(json, callback);
                    }
                });
            }
        }).start();
    }

    private String post(String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + apiHosts.get(currentServer) + "/").openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        OutputStream out = connection.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        InputStream in = connection.getInputStream();
        String setCookie = connection.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            cookie = setCookie.split(";")[0];
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            text.write(buffer, 0, n);
        }
        in.close();
        return text.toString("UTF-8");
    }

    private void receive(JSONObject json, ResponseCallback callback) {
        if (json == null) {
            connected = false;
            broadcast(ACTION_ERROR);
            return;
        }
        if (!connected) {
            connected = true;
            broadcast(ACTION_CONNECTED);
            broadcast(ACTION_LOGIN);
        }
        if (callback == null || !callback.onResponse(json)) {
            dispatch(json);
        }
    }

    /**
     * Hands the reply's data to the named controller's "<action>Action" method, where it has one.
     */
    private void dispatch(JSONObject json) {
        String name = json.optString("controller");
        Object controller = name.equals("user") ? UserController.getInstance()
                : name.equals("message") ? MessageController.getInstance() : null;
        if (controller == null) {
            return;
        }
        try {
            Method method = controller.getClass().getMethod(json.optString("action") + "Action", JSONObject.class);
            method.invoke(controller, new JSONObject(json.optString("data")));
        } catch (NoSuchMethodException e) {
            Logger.info("No handler for " + name + "/" + json.optString("action"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(App.getInstance().getContext()).sendBroadcast(new Intent(action));
    }
}
