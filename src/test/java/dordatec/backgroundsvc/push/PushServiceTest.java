/*
 * Drives the push message service with built messages and checks what each action does to the
 * emergency state and which requests reach the local server. Before each test the service is
 * started on device "push-1" and has fetched its policy, so trap numbers are already set; after
 * each test the sdk is reset and the server stopped. Some actions send their request before
 * returning and others are waited for by running the main looper. A new push token is checked to
 * be sent at once and then carried by later requests.
 */
package dordatec.backgroundsvc.push;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import app.location.EmergencyLocator;
import app.location.Sdk;
import app.location.TestServer;
import appserver.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    AppServer server;
    PushService push;

    @Before
    public void start() throws Exception {
        // Returns only once the service's first policy makes 933 a trap number, so every test
        // starts with the policy in.
        server = TestServer.startService("push-1");
        push = Robolectric.buildService(PushService.class).create().get();
    }

    @After
    public void stop() throws Exception {
        // Resetting here as well as in startService keeps sdk state from one test out of the next.
        Sdk.reset();
        server.stop();
    }

    /**
     * Builds a message from a plain bundle; a null action leaves the key out, for the case of a
     * message without one.
     */
    private static RemoteMessage message(String action) {
        Bundle data = new Bundle();
        data.putString("from", "push");
        if (action != null)
            data.putString("action", action);
        return new RemoteMessage(data);
    }

    @Test
    public void actionsDriveTheSdk() throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(push.getPackageName());
        // The manifest must route the messaging event to PushService, or the real service would
        // never get these messages.
        assertEquals(PushService.class.getName(), push.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);

        // "wph2" turns the emergency call on at once, while its location report reaches the server
        // later, so that one is waited for.
        push.onMessageReceived(message("wph2"));
        assertTrue(EmergencyLocator.onEmergencyCall);
        TestServer.waitFor(() -> server.received("report_location/").size() == 1);

        // "wph1" ends the emergency call and clears the trap numbers, which the next step brings
        // back.
        push.onMessageReceived(message("wph1"));
        assertFalse(EmergencyLocator.onEmergencyCall);
        assertFalse(EmergencyLocator.isTrapNumber("933"));

        push.onMessageReceived(message("policy"));
        TestServer.waitFor(() -> EmergencyLocator.isTrapNumber("933"));

        // Read without waiting, so the log is posted before onMessageReceived returns.
        push.onMessageReceived(message("sublog"));
        JsonObject log = server.received("submit_log/").get(0);
        assertEquals("push-1", log.get("device_id").getAsString());
        // The log holds the earlier report request, written as a slash then the full url.
        assertTrue(log.get("log").toString().contains("/ " + TestServer.baseUrl() + "/report_location/"));

        // Counted before the two messages below, which must send neither request nor start an
        // emergency.
        int requests = server.received("get_policy/").size() + server.received("submit_log/").size();
        push.onMessageReceived(message(null));
        push.onMessageReceived(message("unknown"));
        assertFalse(EmergencyLocator.onEmergencyCall);
        assertEquals(requests, server.received("get_policy/").size() + server.received("submit_log/").size());
    }

    @Test
    public void newTokenIsSentAndCarriedByLaterRequests() throws Exception {
        // The token update is checked right away, with no wait.
        push.onNewToken("token-7");
        JsonObject update = server.received("update_token/").get(0);
        assertEquals("push-1", update.get("device_id").getAsString());
        assertEquals("token-7", update.get("token").getAsString());

        push.onMessageReceived(message("policy"));
        // The first get_policy/ came from starting the service, so the push's fetch is the second,
        // at index 1.
        TestServer.waitFor(() -> server.received("get_policy/").size() == 2);
        assertEquals("token-7", server.received("get_policy/").get(1).get("token").getAsString());
    }
}
