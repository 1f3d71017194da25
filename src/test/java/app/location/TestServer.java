package app.location;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import appserver.AppServer;

import java.util.concurrent.Callable;

/** Starts the server stand-in for a test on a phone set up for the app */
public class TestServer {

    /** The server on a free port, with the sdk pointed at it, on a phone ready for the app */
    public static AppServer start(String deviceId) throws Exception {
        AppServer server = new AppServer(0);
        WebHelpers.mBaseUrl = server.url();
        StartApp.setUpPhone(deviceId);
        EmergencyLocator.appContext = org.robolectric.RuntimeEnvironment.getApplication();
        return server;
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
