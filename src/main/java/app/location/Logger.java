package app.location;

import android.content.Context;
import android.util.Log;

import app.data.WebResponse;
import dordatec.backgroundsvc.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs to logcat and keeps the lines in memory until submitLog sends them to the server
 */
public class Logger {
    private static final String TAG = "Logger";

    // The oldest lines are dropped past this count
    private static final int MAX_LINES = 1000;

    private static final List<String> mLines = new ArrayList<String>();

    public static void logDebug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        keep("D", tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        keep("E", tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        keep("I", tag, msg);
    }

    public static void logException(String tag, Exception e) {
        Log.e(tag, String.valueOf(e), e);
        keep("X", tag, String.valueOf(e));
    }

    private static void keep(String level, String tag, String msg) {
        synchronized (mLines) {
            if (mLines.size() >= MAX_LINES)
                mLines.remove(0);
            mLines.add(System.currentTimeMillis() + " " + level + "/" + tag + ": " + msg);
        }
    }

    /**
     * Send the note and the kept lines to the server; the lines sent are dropped once it took them
     *
     * @param note    a note sent with the lines
     * @param context the context for the credentials, null for EmergencyLocator.appContext
     */
    public static void submitLog(String note, Context context) {
        if (context == null)
            context = EmergencyLocator.appContext;

        List<String> sent;
        synchronized (mLines) {
            sent = new ArrayList<String>(mLines);
        }
        try {
            JSONObject payload = new JSONObject();
            ApiClient.addApiCredentials(context, payload);
            payload.put("note", note);
            payload.put("log", new JSONArray(sent));

            WebResponse response = Sdk.postRequest("submit_log/", null, payload);
            if (response.isSuccess()) {
                synchronized (mLines) {
                    mLines.subList(0, Math.min(sent.size(), mLines.size())).clear();
                }
            }
        }
        catch (Exception e) {
            logException(TAG, e);
        }
    }
}
