package app.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import app.data.ProfileData;
import app.data.WebResponse;
import dordatec.backgroundsvc.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * The entry points of the location sdk
 */
public class Sdk {
    private static final String TAG = "Sdk";

    private static final Gson gson = new Gson();

    /**
     * Record a line about a web request; submitLog sends it to the server with the other lines
     *
     * @param kind   1 for a good result, -1 for a failure
     * @param status the http status
     * @param text   what happened
     */
    public static void logRemote(int kind, int status, String text) {
        Logger.logInfo("Remote", kind + " / " + status + " / " + text);
    }

    /**
     * Post the payload to a script of the server
     *
     * @param script  a webscript method OR a full url
     * @param url     the base url, null for WebHelpers.mBaseUrl
     * @param payload the data to send
     * @return the status of the request
     */
    public static WebResponse postRequest(String script, String url, JSONObject payload) {
        return WebHelpers.requestWithRetry("POST", (url == null) ? WebHelpers.mBaseUrl : url, script, payload.toString(), 3);
    }

    /**
     * Fetch (get_profile) or send (set_profile) this device's profile
     *
     * @param get     true to fetch into profile, false to send it
     * @param profile the profile, filled in place on a fetch
     * @return the response code: 1 done, 801 no profile stored yet, negative on a failure
     */
    public static int sendRequest(boolean get, ProfileData profile) {
        try {
            JSONObject payload = get ? new JSONObject() : new JSONObject(gson.toJson(profile));
            ApiClient.addApiCredentials(EmergencyLocator.appContext, payload);

            WebResponse response = postRequest(get ? "get_profile/" : "set_profile/", null, payload);
            if (get && (response.getCode() == 1)) {
                ProfileData fetched = gson.fromJson(response.getData().toString(), ProfileData.class);
                for (Field field : ProfileData.class.getFields())
                    field.set(profile, field.get(fetched));
            }
            return response.getCode();
        }
        catch (Exception e) {
            Logger.logException(TAG, e);
            return -1;
        }
    }

    /**
     * (Re)start the sdk on EmergencyLocator.appContext
     */
    public static void start() {
        Context context = EmergencyLocator.appContext;

        // The api server chosen on the settings screen
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.contains("type") && prefs.contains("domain"))
            WebHelpers.mBaseUrl = "https://" + prefs.getString("type", "") + prefs.getString("domain", "");

        ConnectivityHelper.updateBootTimeOffset();
        ConnectivityHelper.initBtAdapter(context);
        ConnectivityHelper.startPhoneListener(context);
        EmergencyLocator.checkSimChange(false);
        fetchPolicy();
    }

    /**
     * Fetch the policy for the SIM's network on another thread and apply it
     */
    static void fetchPolicy() {
        new Thread() {
            public void run() {
                try {
                    JSONObject payload = new JSONObject();
                    ApiClient.addApiCredentials(EmergencyLocator.appContext, payload);
                    payload.put("network_code", EmergencyLocator.networkCode);

                    WebResponse response = postRequest("get_policy/", null, payload);
                    if (response.getCode() != 1) {
                        Logger.logError(TAG, "no policy : " + response.getCode());
                        return;
                    }

                    JSONObject policy = (JSONObject) response.getData();
                    JSONArray traps = policy.getJSONArray("trap_numbers");
                    String[] trapNumbers = new String[traps.length()];
                    for (int i = 0; i < trapNumbers.length; i++)
                        trapNumbers[i] = traps.getString(i);

                    EmergencyLocator.emergencyNumber = policy.getString("emergency_number");
                    EmergencyLocator.trapNumbers = trapNumbers;
                    EmergencyLocator.testCode = policy.getString("test_code");
                }
                catch (Exception e) {
                    Logger.logException(TAG, e);
                }
            }
        }.start();
    }

    /**
     * End a running emergency session and put the sdk back to its defaults
     */
    public static void reset() {
        if (EmergencyLocator.onEmergencyCall)
            EmergencyLocator.endCall(false);
        ConnectivityHelper.clearBtResults();

        EmergencyLocator.emergencyNumber = EmergencyLocator.DEFAULT_EMERGENCY_NUMBER;
        EmergencyLocator.trapNumbers = new String[0];
        EmergencyLocator.testCode = "";
        EmergencyLocator.lastReportTime = 0;
    }
}
