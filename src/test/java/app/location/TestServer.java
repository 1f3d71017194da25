package app.location;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import appserver.AppServer;
import dordatec.backgroundsvc.dordatecService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Sets up the phone for a test and starts the server stand-in */
public class TestServer {

    /** The phone set up as StartApp sets it up, for deviceId, with the sdk on it */
    public static Application phone(String deviceId) {
        StartApp.setUpPhone(deviceId);
        EmergencyLocator.appContext = RuntimeEnvironment.getApplication();
        return RuntimeEnvironment.getApplication();
    }

    /** The server on a free port with the sdk pointed at it, on the phone of deviceId */
    public static AppServer start(String deviceId) throws Exception {
        AppServer server = new AppServer(0);
        WebHelpers.mBaseUrl = server.url();
        phone(deviceId);
        return server;
    }

    /** The server, and the background service started on the phone of deviceId once its policy is in */
    public static AppServer startService(String deviceId) throws Exception {
        Sdk.reset();
        AppServer server = start(deviceId);
        Robolectric.buildService(dordatecService.class).create();
        waitFor(() -> EmergencyLocator.isTrapNumber("933"));
        return server;
    }

    public static String baseUrl() {
        return WebHelpers.mBaseUrl;
    }

    /** Runs the main looper until the condition holds, at most 10 s */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
