package app.location;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * A simple https helper class
 */
class WebCom {
    private static final String TAG = "WebCom";

    /**
     * -1 until a response code is read, and stays -1 when the request throws before that point.
     */
    private int                     mStatusCode;
    private Map<String,List<String>> mHeaders;

    int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Read the input stream and return a byte array
     *
     * @param inputStream the connection input stream
     * @return the response
     */
    ByteArrayOutputStream readStream(InputStream inputStream) {
        // Always returned, even for a null stream or a failed read, so callers get an empty or
        // partial buffer rather than null.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        if (inputStream != null) {
            try {
                byte[] buffer = new byte[2048];
                int length;

                // Reading stops at the end of the stream, where read returns -1.
                while ((length = inputStream.read(buffer)) > 0) {
                    byteArrayOutputStream.write(buffer, 0, length);
                }

                // Close the stream
                inputStream.close();
            }
            catch (Exception e) {
                Logger.logException(TAG, e);
            }

            // toString decodes with the platform default charset.
            Logger.logDebug(TAG, byteArrayOutputStream.toString());
        }

        return byteArrayOutputStream;
    }

    /**
     * Try to send a https request
     *
     * @param verb     the verb (GET/POST etc)
     * @param address  the https address to use
     * @param jsonData the data to send
     * @return the data received, null on a bad response or "" on an exception
     */
    String sendRequest(final String verb, final String address, String jsonData) {
        // This sets a process-wide property, so it affects every later connection, not only this
        // one.
        System.setProperty("http.keepAlive", "false");
        // Reset so that a failed call never reports the status of an earlier call on the same
        // instance.
        mStatusCode = -1;

        Logger.logDebug(TAG, address);
        Logger.logDebug(TAG, jsonData);

        try {
            URL url = new URL(address);
            HttpsURLConnection httpsConnection = (HttpsURLConnection) url.openConnection();
            httpsConnection.setUseCaches(false);
            httpsConnection.setDoInput(true);
            // Both limits are 5000 ms; a timeout surfaces as an exception and the call returns "".
            httpsConnection.setConnectTimeout(5 * 1000);
            httpsConnection.setReadTimeout(5 * 1000);
            httpsConnection.setRequestProperty("Connection", "close");
            httpsConnection.setRequestMethod(verb);

            // Post data
            if ((jsonData != null) && (jsonData.length() != 0)) {
                // The body is sent as UTF-8, and its length is counted in those bytes: "{}" gives 2.
                byte[] body = jsonData.getBytes(StandardCharsets.UTF_8);
                httpsConnection.setFixedLengthStreamingMode(body.length);
                httpsConnection.setRequestProperty("Content-Length", Integer.toString(body.length));
                httpsConnection.setRequestProperty("Content-Type", "application/json");
                httpsConnection.setDoOutput(true);

                // The body has to be written before getResponseCode, which sends the request and
                // reads the reply.
                DataOutputStream outputStream = new DataOutputStream(httpsConnection.getOutputStream());
                outputStream.write(body);
                outputStream.flush();
                outputStream.close();
            }

            httpsConnection.connect();
            mStatusCode = httpsConnection.getResponseCode();

            // -1 when the server sends no Content-Length header.
            int contentLength = httpsConnection.getContentLength();

            mHeaders = httpsConnection.getHeaderFields();

            // Check the status code
            if (!isStatusOk()) {
                Sdk.logRemote(-1, mStatusCode, address);
                Logger.logError(TAG, "HttpResponseCode not ok : " + mStatusCode + " ->" + address);

                // Read the error stream
                if (contentLength > 0) {
                    // The error body is only read so it gets logged; the result is dropped.
                    readStream(httpsConnection.getErrorStream());
                }

                httpsConnection.disconnect();
                return null;
            }

            // An empty 200 reply counts as a failure and gives null.
            if (contentLength == 0) {
                Logger.logError(TAG, "no data?");
                Sdk.logRemote(-1, mStatusCode, "nodata: " + address);
                httpsConnection.disconnect();
                return null;
            }

            // All is ok, read the input stream into a byte array (using system encoding)
            ByteArrayOutputStream inputStream = readStream(httpsConnection.getInputStream());
            httpsConnection.disconnect();

            jsonData = inputStream.toString();

            // Did we received exactly the contend length -> if contentLength == -1 we read the data without length checks
            if ((contentLength == -1) || (contentLength == inputStream.size())) {
                Logger.logError(TAG, "httpsRequest - result : " + jsonData.length() + " / " + jsonData);
                Sdk.logRemote(1, mStatusCode, jsonData.length() + " / " + address);
                return jsonData;
            }

            // Report bad data
            Logger.logDebug(TAG, "bad data error? " + contentLength + " / " + inputStream.size());
            Sdk.logRemote(-1, mStatusCode, "baddata: " + address + " / " + contentLength + " / " + inputStream.size());
        }
        catch (Exception e) {
            Logger.logException(TAG, e);
            // Returning "" rather than null lets callers tell an exception from a bad response.
            return "";
        }
        // Reached only when the body length does not pass the check above.
        return null;
    }

    boolean isStatusOk() {
        return (mStatusCode == 200);
    }

    Map<String,List<String>> getHeaders() {
        return mHeaders;
    }
}
