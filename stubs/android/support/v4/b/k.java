// Stand-in for the support library's local broadcasts: one instance per application, receivers
// registered with a filter, each broadcast delivered on the main thread to the receivers it matches.
package android.support.v4.b;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class k {
    private static k instance;
    private final Context context;
    private final Map<BroadcastReceiver, IntentFilter> receivers = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private k(Context context) {
        this.context = context;
    }

    public static synchronized k a(Context c) {
        if (instance == null || instance.context != c.getApplicationContext()) {
            instance = new k(c.getApplicationContext());
        }
        return instance;
    }

    public void a(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
    }

    public void a(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    /** Sends the broadcast; it is delivered once the main thread gets to it. */
    public void a(final Intent intent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<BroadcastReceiver, IntentFilter> e : new LinkedHashMap<>(receivers).entrySet()) {
                    if (e.getValue().hasAction(intent.getAction())) {
                        e.getKey().onReceive(context, intent);
                    }
                }
            }
        });
    }
}
