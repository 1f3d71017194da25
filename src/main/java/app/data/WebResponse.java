package app.data;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The result of a web request
 */
public class WebResponse {

    // The httpResponse
    private int mHttpResponseCode;

    // The headers of the httpResponse
    private Map<String,List<String>> mHeaders;

    // The response body
    private String mResult;

    // Was the result usable
    private boolean mSuccess;

    // The error code
    private int mCode;

    // The error message (if any)
    private String mMessage;

    // The summary holding the code/message data
    private JSONObject mSummary;

    // Holds the data (if any)
    private Object mData;

    // Keep track of the attempts
    private int mAttempt;

    /**
     * Account of the attempts this result took
     *
     * @param attempt the # attempt
     */
    public void setAttempt(int attempt) {
        // Attempts count from 1; this holds the last one tried.
        this.mAttempt = attempt;
    }

    public void setData(Object data) {
        // Holds whatever json.get returned, so it may be a JSONObject, a JSONArray or a plain
        // value.
        this.mData = data;
    }

    public void setMessage(String msg) {
        this.mMessage = msg;
    }

    public void setHeaders(Map<String,List<String>> headers) {
        this.mHeaders = headers;
    }

    public void setSuccess(boolean success) {
        this.mSuccess = success;
    }

    public Object getData() {
        return this.mData;
    }

    public void setCode(int code) {
        // Negative codes -2 to -5 are set locally; any other value comes from the server summary.
        this.mCode = code;
    }

    public void setResult(String result) {
        this.mResult = result;
    }

    public Map<String,List<String>> getHeaders() {
        // Never null: an empty immutable map is returned until headers are set.
        return (mHeaders == null) ? Collections.emptyMap() : mHeaders;
    }

    public void setHttpResponseCode(int code) {
        this.mHttpResponseCode = code;
    }

    public int getHttpResponseCode() {
        return this.mHttpResponseCode;
    }

    public int getCode() {
        return this.mCode;
    }

    public String getResult() {
        return mResult;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public boolean isHttpOk() {
        // Only 200 counts as ok; other 2xx codes do not.
        return this.mHttpResponseCode == 200;
    }

    @Override
    public String toString() {
        return "WebResponse {" +
               " mAttempt : " + mAttempt +
               " / mHttpResponseCode : " + mHttpResponseCode +
               " / mSuccess : " + mSuccess +
               " / mCode : " + mCode +
               " / mMessage : " + mMessage +
               " / mResult : " + mResult +
               " / mSummary : " + mSummary +
               " / mData : " + mData +
               " / mheaders : " + mHeaders;
    }
}
