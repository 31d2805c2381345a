/*
 * Fetches a URL with a timeout that grows on each retry. sync runs a blocking AQuery request set
 * up by fillAjaxCallback, retrying any non-2xx status other than 429 and returning null once
 * retries run out. downloadAsync hands a job to a shared pool that streams the response into a
 * file through Apache HttpClient, reports byte counts to the progress listener, and posts success
 * or failure to the query listener on the main thread. FileDescription, when given, builds the
 * download URL from path segments and uses the light sizes when ReplicaLightController says so.
 * The query listener must be set before downloadAsync, since the result is passed to it without a
 * null check.
 */
package com.ixtazo.twipe_sdk.old.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.ixtazo.twipe_sdk.old.api.model.error.TWApiException;
import com.ixtazo.twipe_sdk.old.api.ssl.TlsSniSocketFactory;
import com.ixtazo.twipe_sdk.old.utils.ReplicaLightController;
import com.ixtazo.twipe_sdk.old.utils.TWUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class RecurrentAndroidQuery <T>{

    // Constants

    private static final String TAG = "RecurrenAndroidQuery";
    /**
     * Base timeout in milliseconds; each attempt multiplies it by (retry + 1), so the attempts
     * wait 5000, 10000 and 15000 ms.
     */
    private static final int TIMEOUT_INTERVAL = 5000;
    /**
     * Highest retry index: attempts run for retry 0, 1 and 2, so a request is tried at most three
     * times.
     */
    private static final int MAX_RETRIES = 2;
    /**
     * In sync this status throws at once, with no retry; in downloadFileSync it ends the retries.
     */
    public static final int HTTP_STATUS_TOO_MANY_REQUESTS = 429;


    /**
     * For downloads, the object passed on success is the target File cast to T.
     */
    public interface RecurrentQueryListener<T>{

        void onQuerySuccess(T object);

        void onQueryFailure();
    }

    /**
     * onProgressChanged gets the running total of bytes written, and onObtainedSize gets the
     * Content-Length value when that header is present.
     */
    public interface RecurrentProgressListener{

        void onProgressChanged(long p);
        void onObtainedSize(long size);
    }

    // Static attributes

    private static ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    /**
     * Created once; later calls to getAQuery ignore the context they pass.
     */
    private static AQuery mAQuery;

    // Instance attributes

    private Context mContext;
    private RecurrentQueryListener<T> mListener;

    private RecurrentProgressListener mProgressListener;

    private String mUrl;
    private String mContentType;
    /**
     * -1 means no expiry is set on the AQuery callback.
     */
    private int mExpiration = -1;
    private int mProgress = -1;
    private boolean mCache;
    private Map<String, Object> mParams;

    private int mTimeoutInterval = TIMEOUT_INTERVAL;

    private String mCallback;
    private Object mHandler;

    /**
     * Passed to AQuery so the sync response is converted to this type.
     */
    private Class<T> mType;

    // Constructors

    public RecurrentAndroidQuery(Context context, Class<T> type, String contentType, String url, Map<String, Object> params, int expiration) {
        mContext = context;
        mType = type;
        mUrl = url;
        mParams = params;
        mContentType = contentType;
        mExpiration = expiration;
    }

    /**
     * Uses no content type, no params and no expiry.
     */
    public RecurrentAndroidQuery(Context context, Class<T> type, String url) {
        this(context, type, null, url, null, -1);
    }

    // Static methods

    public static AQuery getAQuery(Context context) {
        if (mAQuery == null) {
            mAQuery = new AQuery(context);
        }
        return mAQuery;
    }

    // Public methods

    public void setListener(RecurrentQueryListener<T> listener) {
        mListener = listener;
    }

    public void setProgressListener(RecurrentProgressListener listener) {
        mProgressListener = listener;
    }

    /**
     * Returns the parsed result on the first 2xx response, or null after three failed attempts; a
     * 429 status throws TWApiException instead.
     */
    public T sync() throws TWApiException {
        return sync(0);
    }

    /**
     * Returns at once; the outcome arrives later through the query listener.
     */
    public void downloadAsync(final FileDescription fileDescription, final File file, final String contentType) throws TWApiException {
        download(fileDescription, 0, file, contentType);
    }


    // Help methods

    private T sync(final int retry) throws TWApiException {
        int timeout = mTimeoutInterval * (retry + 1);

        AjaxCallback<T> callback = new AjaxCallback<T>();
        fillAjaxCallback(callback, timeout);

        // A static AjaxCallback setting, so it applies process-wide; the per-request timeout is
        // set by fillAjaxCallback above.
        AjaxCallback.setTimeout(100000);

        // Blocks the calling thread until the request finishes.
        getAQuery(mContext).sync(callback);

        int status = callback.getStatus().getCode();
        if (status == HTTP_STATUS_TOO_MANY_REQUESTS) {
            // Too many requests: throw exception
            throw new TWApiException(HTTP_STATUS_TOO_MANY_REQUESTS, "Too many requests");
        }

        boolean isSuccessful = status < 300 && status >= 200;

        // Example: status 500 at retry 1 is not final, so sync calls itself with retry 2 and a
        // 15000 ms timeout; a second 500 there is final and returns null.
        boolean isFinalResponse = isSuccessful || retry >= MAX_RETRIES;
        Log.d(TAG, "sync execute: timeout: " + timeout +  " retry: " + retry  + " isFinalResponse: " + isFinalResponse);

        if (isSuccessful) {
            return callback.getResult();
        } else if (isFinalResponse) {
            return null;
        } else {
            return sync(retry + 1);
        }
    }

    private void download(final FileDescription fileDescription, final int retry, final File file, final String contentType) throws TWApiException {
        EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                // Stays false when there is no network connection, so the listener gets a failure
                // and no request is made.
                boolean result = false;

                try {
                    Log.v("RecurrentAndroidQuery", "download(" + mUrl + ")");
                    // check network connection
                    if (TWUtils.haveNetworkConnection(mContext)) {
                        downloadFileSync(fileDescription, retry, file,  contentType);
                        result = true;
                    }
                } catch (Exception e) {
                // no exception handling; success value is false
                }

                final boolean fResult = result;
                // Posting to the main looper makes both listener calls run on the UI thread.
                Handler mainHandler = new Handler(mContext.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fResult) {
                            // An unchecked cast of the File to T.
                            mListener.onQuerySuccess((T)file);
                        } else {
                            mListener.onQueryFailure();
                        }
                    }
                });

            }
        });
    }

    private void downloadFileSync(FileDescription fileDescription,  final int retry, File file, String  contentType) throws TWApiException {
        int timeout = mTimeoutInterval * (retry + 1);
        Exception error = null;
        int status = 0;

        String url = mUrl;

        if (fileDescription != null) {
            // With a description, segments are appended to mUrl; without one, mUrl is fetched as
            // it stands.
            url = fileDescription.getFileUrl(mUrl, ReplicaLightController.getInstance().getLight());
        }

        ThreadSafeClientConnManager cm = null;
        try {
            // Establish connection
            BasicHttpParams httpParams = new BasicHttpParams();
            // Connection and read timeouts both use the per-attempt value.
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            HttpConnectionParams.setSoTimeout(httpParams, timeout);


            HttpGet get = new HttpGet(url);

            // These params go to the connection manager; setParams below then gives the client its
            // own params, which carry the timeouts.
            BasicHttpParams params = new BasicHttpParams();
            ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(25));
            HttpConnectionParams.setSocketBufferSize(params, 8192);

            // Registers schemes for both HTTP and HTTPS
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // HTTPS connections use TlsSniSocketFactory, while plain HTTP uses the default socket
            // factory.
            schemeRegistry.register(new Scheme("https", TlsSniSocketFactory.getSocketFactory(), 443));

            // A fresh manager is made on every attempt and shut down in the finally block.
            cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);
            httpClient.setParams(httpParams);

            HttpResponse response = httpClient.execute(get);
            status = response.getStatusLine().getStatusCode();
            // A non-2xx status is caught below as the error, so it is retried unless it is 429 or
            // the retries have run out.
            if (status < 200 || status >= 300) {
                // Failed status: throw exception
                throw new TWApiException("Failed status: " + status);
            } else {
                try {
                    // Uses the first Content-Type header; if it is missing, the array access
                    // throws, and that is recorded as the error.
                    String receivedContentType =  response.getHeaders("Content-Type")[0].getValue();
                    Log.d(TAG, "WANT contentType " + contentType + " GOT contentType " + receivedContentType);

                    // A prefix match, so an expected "image/jpeg" accepts "image/jpeg; charset=x";
                    // a null contentType throws here and is treated as an error.
                    if (receivedContentType.startsWith(contentType)) {
                        Header[] contentLengthHeaders = response.getHeaders("Content-Length");
                        if (contentLengthHeaders != null && contentLengthHeaders.length > 0) {
                            // A non-numeric length throws, is caught below, and the attempt fails.
                            int length = Integer.parseInt(contentLengthHeaders[0].getValue());
                            if (mProgressListener != null) {
                                mProgressListener.onObtainedSize(length);
                            }
                        }
                        // Read data
                        InputStream in = response.getEntity().getContent();

                        // Save data
                        file.getParentFile().mkdirs();
                        // A failure of createNewFile is only logged; the FileOutputStream below
                        // then fails if the file still cannot be opened.
                        if (!file.exists()) {
                            try {
                                file.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Overwrites any earlier contents, including a partial file left by a
                        // failed attempt.
                        OutputStream out = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[1024];
                            int length;
                            long p = 0;


                            // read returns -1 at the end of the stream, which ends the loop.
                            while ((length = in.read(buffer)) > 0) {
                                p += length;

                                // Track the number of bytes downloaded in this session
                                ReplicaLightController.getInstance().registerDownloadedDataSize(length);

                                if (mProgressListener != null) {
                                    // The running total is cast to int before being passed as a
                                    // long.
                                    mProgressListener.onProgressChanged((int) p);
                                }
                                out.write(buffer, 0, length);
                            }
                            out.flush();
                        } finally {
                            // Streams are closed even when writing fails, so the next attempt can
                            // reopen the file.
                            out.close();
                            in.close();
                        }
                    }
                    else {
                        // You tried to download something and you got something else. I now throw you an exception.
                        throw new TWApiException("error downloading " + url + " -- wrong header " + receivedContentType);
                    }
                } catch (Exception e) {
                    error = e;
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
        } finally {
            // Each attempt has its own connection manager; shutting it down closes its connection
            if (cm != null) {
                cm.shutdown();
            }
        }
        // Example: a 429 at retry 0 sets both error and status, so the attempt is final and throws
        // without retrying; a timeout at retry 0 is retried with a 10000 ms timeout.
        boolean isFinalResponse = error == null || retry >= MAX_RETRIES || status == HTTP_STATUS_TOO_MANY_REQUESTS;
        Log.d(TAG, "download file sync " + url +  " timeout: " + timeout + " retry: " + retry  + " isFinalResponse: " + isFinalResponse);

        if (!isFinalResponse) {
            // Retry
            downloadFileSync(fileDescription, retry+1, file, contentType);
        } else if (error != null) {
            // Only the message of the last error is kept in the thrown exception.
            throw new TWApiException(error.getMessage());
        }
    }

    /**
     * Copies the instance settings into the callback; optional settings are applied only when they
     * differ from their defaults.
     */
    private void fillAjaxCallback(AjaxCallback<T> callback, int timeout) {
        callback.url(mUrl);
        callback.timeout(timeout);
        callback.retry(-1); // We will manually retry queries
        // A static setting, so every AjaxCallback request in the process uses this socket factory.
        AjaxCallback.setSSF(new TlsSniSocketFactory());

        if (mProgress != -1) {
            callback.progress(mProgress);
        }

        if (mCache) {
            callback.fileCache(mCache);
        }

        if (mExpiration != -1) {
            callback.expire(mExpiration);
        }

        if (mType != null) {
            callback.type(mType);
        }

        if (mHandler != null && mCallback != null) {
            callback.weakHandler(mHandler, mCallback);
        }

        if (mParams != null) {
            callback.params(mParams);
        }

        if (mContentType != null) {
            callback.header("Content-Type", mContentType);
        }

    }

    /**
     * Holds the segments used to build a download URL.
     */
    public static class FileDescription {
        private String mImageWidth;
        private String mImageHeight;
        private String mImageLightWidth;
        private String mImageLightHeight;
        private String mContentItemId;
        private String mVersion;
        private String mSessionId;
        private String mUserId;
        private String mDownloadId;


        public FileDescription(String imageWidth, String imageHeight, String imageLightWidth,String imageLightHeight, String contentItemId,
                               String version, String sessionId, String userId, String downloadId) {
            mImageWidth = imageWidth;
            mImageHeight = imageHeight;
            mImageLightWidth = imageLightWidth;
            mImageLightHeight = imageLightHeight;
            mContentItemId = contentItemId;
            mVersion = version;
            mSessionId = sessionId;
            mUserId = userId;
            mDownloadId = downloadId;
        }

        public String getFileUrl(String baseUrl, boolean light){
            return baseUrl                                                                          +
                    (!light
                            ? mImageWidth + "/" + mImageHeight
                            : mImageLightWidth + "/" + mImageLightHeight)                                 +
                    "/" + mContentItemId                                                            +
                    (mVersion != null ? "/" + mVersion : "")                                        +
                    (mSessionId != null ? "/" + mSessionId : "")                                    +
                    (mUserId != null ? "/" + mUserId : "")                                          +
                    (mDownloadId != null ? "/" + mDownloadId : "");
        }
    }

}
