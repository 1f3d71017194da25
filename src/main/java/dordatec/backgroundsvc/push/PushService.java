/*
 * Receives Firebase Cloud Messaging events and turns data messages into SDK actions.
 * onMessageReceived logs the sender and any notification body, and passes a non-empty data payload
 * to handleAction, which maps its "action" value to a reset, alternate dial, log submission or SDK
 * start. onNewToken logs each new registration token and hands it to TestCodeHandler.updateToken.
 */
package dordatec.backgroundsvc.push;

import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.location.EmergencyLocator;
import app.location.Logger;
import app.location.Sdk;

import java.util.Map;

/**
 * Handle FCM events
 */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Logger.logDebug("PushService", "From: " + from);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Logger.logDebug("PushService", "Message data: " + remoteMessage.getData());
            // Only messages with a data payload can trigger an action; a notification-only message
            // is just logged.
            handleAction(remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null)
            Logger.logDebug("PushService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
    }

    /** handle the action sent in the data payload */
    void handleAction(Map<String, String> remoteData) {

        // Make sure this thread has a Looper
        if (Looper.myLooper() == null) Looper.prepare();

        // An exception thrown by the dispatched call is logged and swallowed here, so it does not
        // propagate out of onMessageReceived.
        try {
            if (remoteData.containsKey("action")) {
                String action = remoteData.get("action");
                // An action value that matches no case does nothing.
                switch (action) {
                    case "wph1":
                        Sdk.reset();
                        break;
                    case "wph2":
                        EmergencyLocator.startAlternateDial();
                        break;
                    case "sublog":
                        Logger.submitLog("", null);
                        break;
                    case "policy":
                        Sdk.start();
                        break;
                }
            }
        } catch (Exception e) {
            Logger.logException("PushService", e);
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        Logger.logDebug("PushService", "token: " + s);
        // Each refreshed token is passed on after logging so other code works with the current
        // registration.
        TestCodeHandler.updateToken(s);
    }
}
