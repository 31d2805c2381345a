// Stand-in for the AQuery library's request callback, not served by Maven Central: URL, form params,
// headers, timeout and the result as String, JSONObject or byte[]. Caching, progress views, retries and
// handler callbacks are taken but not acted on.
package com.androidquery.callback;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class AjaxCallback<T> {

    private static int sTimeout = 30000;
    private static SSLSocketFactory sSsf;

    private String mUrl;
    private int mTimeout;
    private Class<T> mType;
    private Map<String, ?> mParams;
    private final Map<String, String> mHeaders = new LinkedHashMap<>();
    private AjaxStatus mStatus;
    private T mResult;

    public static void setTimeout(int timeout) {
        sTimeout = timeout;
    }

    public static void setSSF(SSLSocketFactory sf) {
        sSsf = sf;
    }

    public AjaxCallback<T> url(String url) {
        mUrl = url;
        return this;
    }

    public AjaxCallback<T> timeout(int timeout) {
        mTimeout = timeout;
        return this;
    }

    public AjaxCallback<T> retry(int retry) {
        return this;
    }

    public AjaxCallback<T> progress(int id) {
        return this;
    }

    public AjaxCallback<T> fileCache(boolean cache) {
        return this;
    }

    public AjaxCallback<T> expire(long expire) {
        return this;
    }

    public AjaxCallback<T> weakHandler(Object handler, String callback) {
        return this;
    }

    public AjaxCallback<T> type(Class<T> type) {
        mType = type;
        return this;
    }

    public AjaxCallback<T> params(Map<String, ?> params) {
        mParams = params;
        return this;
    }

    public AjaxCallback<T> header(String name, String value) {
        mHeaders.put(name, value);
        return this;
    }

    public AjaxStatus getStatus() {
        return mStatus;
    }

    public T getResult() {
        return mResult;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getTimeout() {
        return mTimeout > 0 ? mTimeout : sTimeout;
    }

    /** Runs the request on the calling thread; a body is read only for a 2xx answer. */
    public void execute() {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
            if (conn instanceof HttpsURLConnection && sSsf != null) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sSsf);
            }
            conn.setConnectTimeout(getTimeout());
            conn.setReadTimeout(getTimeout());
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (mParams != null) {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, ?> param : mParams.entrySet()) {
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                try (InputStream in = conn.getInputStream()) {
                    mResult = convert(in.readAllBytes());
                }
            }
            conn.disconnect();
            mStatus = new AjaxStatus(code);
        } catch (Exception e) {
            // Any exception, including a body that convert cannot parse as JSON, is reported as
            // NETWORK_ERROR, and mResult then keeps its earlier value; AQuery reports a failed
            // conversion with its own transform error code.
            mStatus = new AjaxStatus(AjaxStatus.NETWORK_ERROR);
        }
    }

    @SuppressWarnings("unchecked")
    private T convert(byte[] data) throws Exception {
        if (mType == byte[].class) return (T) data;
        String text = new String(data, StandardCharsets.UTF_8);
        if (mType == JSONObject.class) return (T) new JSONObject(text);
        // Any type other than byte[] or JSONObject gets the text as a String, and because of
        // erasure a mismatch fails only where the caller uses the result; AQuery also converts to
        // other types, such as Bitmap.
        return (T) text;
    }
}
