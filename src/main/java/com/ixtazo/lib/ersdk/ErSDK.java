/*
 * Static front of the library. initialize stores the application context, creates and sets up one
 * WebViewSdk the first time, loads the JS SDK with the tag, and asks SdkDownloader for an update.
 * The other calls forward to that WebViewSdk.
 */
package com.ixtazo.lib.ersdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixtazo.lib.ersdk.elements.EventData;
import com.ixtazo.lib.ersdk.elements.EventType;
import com.ixtazo.lib.ersdk.elements.devicecontext.DeviceContext;
import com.ixtazo.lib.ersdk.elements.userdata.UserData;

import java.io.IOException;

// The library's entry: runs the JS SDK in a WebView and keeps it up to date
public class ErSDK {
    /**
     * Application context, set by initialize; hasInternetAccess dereferences it, so calling that
     * first throws NullPointerException.
     */
    private static Context context;
    /**
     * Package-private and created once; later initialize calls reuse it and only reload the SDK,
     * and track and the survey calls need initialize to have run.
     */
    static WebViewSdk webViewSdk;
    private static boolean debugEnabled;
    private static String debugUrl;

    // Loads the JS SDK with the tag (a new tag resets its storage) and checks for an SDK update
    public static void initialize(Context context, String tag, ErSdkLoadingListener loadingListener,
                                  DownloadListener downloadListener) throws IOException {
        // The application context is stored rather than the caller's, so an activity is not held
        // by the static field.
        ErSDK.context = context.getApplicationContext();
        if (webViewSdk == null) {
            webViewSdk = new WebViewSdk(ErSDK.context);
            webViewSdk.initSdkWebview();
        }
        webViewSdk.loadJavascriptSdk(tag, loadingListener);
        SdkDownloader.getInstance(ErSDK.context).downloadSdk(downloadListener);
    }

    public static void setDebug(boolean enabled, String url) {
        debugEnabled = enabled;
        debugUrl = url;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static String getDebugUrl() {
        return debugUrl;
    }

    public static boolean hasInternetAccess() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network counts as no access.
        return info != null && info.isConnected();
    }

    public static void track(EventType eventType, EventData eventData, String apiKey, String clientId,
                             UserData userData, DeviceContext deviceContext) {
        webViewSdk.trackEvent(eventType, eventData, apiKey, clientId, userData, deviceContext);
    }

    public static void resetStorage() {
        webViewSdk.resetStorage();
    }

    public static void submitSurvey(String submitData) {
        webViewSdk.submitSurvey(submitData);
    }

    public static void cancelSurvey(long surveyId) {
        webViewSdk.cancelSurvey(surveyId);
    }

    public static void cancelSurveyWithData(long surveyId, String customData) {
        webViewSdk.cancelSurveyWithData(surveyId, customData);
    }
}
