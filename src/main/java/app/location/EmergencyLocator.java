package app.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;

import app.data.LocationInfoData;
import dordatec.backgroundsvc.ApiClient;

import org.json.JSONObject;

import java.util.Arrays;

/**
 * Runs the emergency session: reports the location and the radio surroundings while the call lasts
 */
public class EmergencyLocator {
    private static final String TAG = "EmergencyLocator";

    private static final String VERSION = "1.0";

    static final String DEFAULT_EMERGENCY_NUMBER = "911";

    public static volatile Context appContext;

    // True while an emergency session runs
    public static volatile boolean onEmergencyCall;

    // True while the phone is off hook
    public static volatile boolean callStarted;

    // The SIM operator (MCCMNC)
    public static volatile String networkCode;

    // The policy : the emergency number, the other numbers that start a session and the test code
    public static volatile String emergencyNumber = DEFAULT_EMERGENCY_NUMBER;
    static volatile String[] trapNumbers = new String[0];
    static volatile String testCode = "";

    // The number dialled for the running session
    public static volatile String alternateNumber;

    // The time of the last report
    public static volatile long lastReportTime;

    // True when the running session was started by the test code
    private static volatile boolean testCall;

    public static boolean isTrapNumber(String number) {
        return Arrays.asList(trapNumbers).contains(number);
    }

    /**
     * Start a session for a call placed outside the app
     */
    public static void startAlternateDial() {
        startSession(false);
    }

    /**
     * Start a test session when the number is the policy's test code
     */
    public static void checkTestCode(String number) {
        if (testCode.length() != 0 && testCode.equals(number)) {
            alternateNumber = number;
            startSession(true);
        }
    }

    private static void startSession(boolean test) {
        testCall = test;
        onEmergencyCall = true;
        // The scan thread sends the first report at once, then one every 10 s
        lastReportTime = 0;
        ConnectivityHelper.startWifiScanThread();
        ConnectivityHelper.startBtScan(false);
    }

    /**
     * End the session
     *
     * @param report send a last report first
     */
    public static void endCall(boolean report) {
        onEmergencyCall = false;
        if (report) {
            new Thread() {
                public void run() {
                    reportLocation(null);
                }
            }.start();
        }
        ConnectivityHelper.btScanning = false;
        ConnectivityHelper.tryTurnOffBt();
        ConnectivityHelper.restoreWifiScanAlways(appContext);
    }

    /**
     * The call went idle during a session
     */
    public static void abortCall() {
        endCall(true);
    }

    /**
     * Report the location and the network snapshot to the server
     *
     * @param loc the location, null for the last known one
     */
    public static void reportLocation(LocationInfoData loc) {
        try {
            if (loc == null)
                loc = getLastKnownLocation();
            lastReportTime = System.currentTimeMillis();

            JSONObject payload = new JSONObject();
            ApiClient.addApiCredentials(appContext, payload);
            payload.put("number", alternateNumber);
            payload.put("active", onEmergencyCall);
            payload.put("test", testCall);
            if (loc != null) {
                Location l = loc.getLocation();
                JSONObject location = new JSONObject();
                location.put("latitude", l.getLatitude());
                location.put("longitude", l.getLongitude());
                location.put("accuracy", l.getAccuracy());
                location.put("provider", l.getProvider());
                location.put("time", loc.getLocationTime());
                location.put("last_known", loc.isLastKnown());
                payload.put("location", location);
            }
            payload.put("network", new JSONObject(new Gson().toJson(ConnectivityHelper.collectNetworkSnapshot(appContext))));

            Sdk.postRequest("report_location/", null, payload);
        }
        catch (Exception e) {
            Logger.logException(TAG, e);
        }
    }

    private static LocationInfoData getLastKnownLocation() {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return null;

        // The newest fix of the enabled providers
        LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime()))
                best = l;
        }
        if (best == null)
            return null;

        LocationInfoData loc = new LocationInfoData();
        loc.setLocation(best);
        loc.setLocationTime(best.getTime());
        loc.setLastKnown(true);
        return loc;
    }

    /**
     * Read the SIM operator into networkCode
     *
     * @param refetch fetch the policy again when it changed
     */
    public static void checkSimChange(boolean refetch) {
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        String code = tm.getSimOperator();
        boolean changed = !TextUtils.equals(code, networkCode);
        networkCode = code;
        if (changed && refetch)
            Sdk.fetchPolicy();
    }

    public static String getVersion() {
        return VERSION;
    }
}
