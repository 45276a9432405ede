/*
 * Turns each incoming push into a ForegroundService start, copying the data payload's "title" and
 * "body" entries into intent extras of the same names.
 */
package com.vellavo.vellavo;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The push carries "title" (the sender's number, maybe with "~vellavoID") and "body" in its
     * data; ForegroundService reads both extras under the same names.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A key missing from the data map yields null, and that null is what goes into the extra.
        Map<String, String> data = remoteMessage.getData();
        Intent intent = new Intent(this, ForegroundService.class);
        intent.putExtra("title", data.get("title"));
        intent.putExtra("body", data.get("body"));
        // ForegroundService calls startForeground, so it is started as one (minSdk is 26).
        startForegroundService(intent);
    }
}
