/* Stand-in for Firebase Cloud Messaging (not served here): a received message, built from the
 * bundle it was delivered in. */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    // Every string entry of the bundle except the ones the transport adds itself.
    @SuppressWarnings("deprecation")
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            boolean transport = key.startsWith("google.") || key.startsWith("gcm.") || key.equals("from")
                    || key.equals("message_type") || key.equals("collapse_key");
            if (value instanceof String && !transport) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
