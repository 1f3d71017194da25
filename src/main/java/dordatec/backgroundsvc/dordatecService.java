/*
 * Background service that keeps the sdk alive. When created, it publishes the application context
 * to EmergencyLocator, restores the saved panicMode flag into ServiceState2 and then starts the
 * sdk; it offers no binding. checkDeviceStates refreshes static location-mode fields that screens
 * read afterwards, and savePreferences writes panicMode back under the same key that onCreate
 * reads.
 */
package dordatec.backgroundsvc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.location.EmergencyLocator;
import app.location.Sdk;

/**
 * The background service that keeps the sdk running
 */
public class dordatecService extends Service {
    private static final String PANIC_MODE_KEY = "panicMode";

    public static volatile boolean locationEnabled;
    public static volatile int locationMode;

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come before Sdk.start, which reads EmergencyLocator.appContext for
        // preferences, bluetooth and the phone listener.
        EmergencyLocator.appContext = getApplicationContext();
        ServiceState2.panicMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PANIC_MODE_KEY, false);
        Sdk.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, so the sdk
        // starts again through onCreate.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Read the location mode
     */
    public static void checkDeviceStates() {
        // A missing setting falls back to LOCATION_MODE_OFF, so locationEnabled then reads false.
        locationMode = Settings.Secure.getInt(EmergencyLocator.appContext.getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        locationEnabled = locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    public static void savePreferences(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PANIC_MODE_KEY, ServiceState2.panicMode).apply();
    }
}
