package net.pelvania.hackers.util.callback;

import org.json.JSONObject;

/**
 * Gets a server reply on the main thread. Returning false hands the reply on to its controller.
 */
public interface ResponseCallback {
    boolean onResponse(JSONObject json);
}
