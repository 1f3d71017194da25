/*
 * Saves a new push token, then hands it to the server through update_token/. The save must come
 * first, because addApiCredentials reads the token back from the same preferences key into the
 * payload. A failure while building or posting is logged and not thrown, so the token stays saved
 * either way.
 */
package dordatec.backgroundsvc.push;

import android.content.Context;
import android.preference.PreferenceManager;

import app.location.EmergencyLocator;
import app.location.Logger;
import app.location.Sdk;
import dordatec.backgroundsvc.ApiClient;

import org.json.JSONObject;

/**
 * Keeps the push token and hands it to the server
 */
public class TestCodeHandler {
    public static final String TOKEN_KEY = "token";

    public static void updateToken(String token) {
        Context context = EmergencyLocator.appContext;
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(TOKEN_KEY, token).apply();
        try {
            JSONObject payload = new JSONObject();
            ApiClient.addApiCredentials(context, payload);
            Sdk.postRequest("update_token/", null, payload);
        }
        catch (Exception e) {
            Logger.logException("TestCodeHandler", e);
        }
    }
}
