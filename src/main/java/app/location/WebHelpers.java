package app.location;

import android.os.Looper;

import app.data.WebResponse;

import org.json.JSONObject;

/**
 * A small wrapper that sends requests to the webserver : web methods can be called
 * using the relative or absolute path
 */
class WebHelpers {
    private static final String TAG = "WebHelpers";

    /**
     * volatile so that a change made on another thread is seen by the next postRequest.
     */
    public static volatile String mBaseUrl = "https://api.example";

    /**
     * Try to do a POST request a few times before returning a failure
     *
     * @param path     a webscript method OR a full url
     * @param jsonData the data to report
     * @return the status of the call
     */
    static WebResponse postRequest(final String path, final String jsonData) {
        return requestWithRetry("POST", mBaseUrl, path, jsonData, 3);
    }

    /**
     * Make a web request, retrying when an exception occurs
     *
     * @param verb     the verb (GET/POST etc)
     * @param url      the base url
     * @param script   a webscript method OR a full url
     * @param data     the data to send
     * @param attempts the # attempts
     * @return the status of the request
     */
    static WebResponse requestWithRetry(final String verb, final String url, final String script, final String data, final int attempts) {
        WebResponse status = new WebResponse();

        // Make sure this thread has a looper
        if (Looper.myLooper() == null) {
            // Looper.prepare throws if this thread already has a looper, hence the check.
            Looper.prepare();
        }

        // Only an exception leads to another attempt; every return inside the loop ends it, HTTP
        // failures included.
        for (int i = 1; i <= attempts; i++) {
            try {
                Logger.logError(TAG, "Try : " + i);
                status.setAttempt(i);

                // Use a new connection
                WebCom webCom = new WebCom();

                String result;
                // Any script containing "//" is used as a full URL; otherwise "a/b" becomes url +
                // "/a/b".
                if (script.contains("//"))
                    result = webCom.sendRequest(verb, script, data);
                else
                    result = webCom.sendRequest(verb, url + "/" + script, data);
                status.setResult(result);

                status.setHttpResponseCode(webCom.getStatusCode());
                status.setHeaders(webCom.getHeaders());

                Logger.logDebug(TAG, "HttpResponseCode : " + status.getHttpResponseCode() + " / script : " + script);

                // -2 for a non-200 status or a null body. A "" body, WebCom's sign of an
                // exception, passes here even with no status, makes JSONObject throw, and so is
                // retried.
                if ((!status.isHttpOk() && !"".equals(status.getResult())) || (status.getResult() == null)) {
                    status.setCode(-2);
                    return status;
                }

                // Parse the json data
                JSONObject json = new JSONObject(status.getResult());

                // Does it have a summary?
                if (!json.has("summary")) {
                    // mSuccess is set only from a summary, so a body without one ends here with
                    // -3.
                    if (!status.isSuccess()) {
                        status.setCode(-3);
                        return status;
                    }

                    // Return the data
                    if (json.has("data")) {
                        status.setData(json.get("data"));
                    }
                    else {
                        status.setCode(-4);
                    }

                    return status;
                }

                JSONObject oJsonSummary = json.getJSONObject("summary");

                // These getters throw when a key is missing, which sends the call into another
                // attempt.
                status.setSuccess(oJsonSummary.getBoolean("success"));
                status.setMessage(oJsonSummary.getString("message"));
                status.setCode(oJsonSummary.getInt("code"));

                // Did we failed?
                if (!status.isSuccess()) {
                    // A failed summary is returned with the server's own code.
                    return status;
                }

                // Check valid state
                if (!status.isSuccess()) {
                    status.setCode(-3);
                    return status;
                }

                // Return the data
                if (json.has("data")) {
                    status.setData(json.get("data"));
                }
                else {
                    // -4 means the summary succeeded but no "data" was present.
                    status.setCode(-4);
                }

                return status;
            }
            catch (Exception e) {
                Logger.logException(TAG, e);
            }
        }

        Logger.logDebug(TAG, "Too many tries");
        // -5 after every attempt threw; with attempts of 0 no request is made and -5 is returned.
        status.setCode(-5);

        return status;
    }

}
