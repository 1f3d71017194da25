package dordatec.backgroundsvc;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.data.WebResponse;
import app.location.Sdk;
import dordatec.backgroundsvc.push.TestCodeHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's calls to the server
 */
public class ApiClient {

    /**
     * Add the device id and the push token to a request's payload
     */
    public static void addApiCredentials(Context context, JSONObject payload) throws JSONException {
        payload.put("device_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        payload.put("token", PreferenceManager.getDefaultSharedPreferences(context).getString(TestCodeHandler.TOKEN_KEY, ""));
    }

    /**
     * Post json data to a script of the server
     */
    public static WebResponse postScript(String script, String data) throws JSONException {
        return Sdk.postRequest(script, null, new JSONObject(data));
    }
}
