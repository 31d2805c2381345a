/*
 * Drives a WebView that hosts the JavaScript SDK and forwards native calls to it as javascript:
 * URLs. loadJavascriptSdk reads the page template from assets, inserts the SDK script URL from
 * SdkDownloader and loads the page. When the page at the asset base URL finishes loading, the
 * WebView client initializes the script with the stored tag and then tells the loading listener.
 * Tracking, survey submit and cancel, storage resets and initialization are all built as script
 * strings and sent through runJavascript, so they act on whatever page is loaded at that moment.
 * Surveys are shown in a separate activity, and the page calls back into Java through the JsBridge
 * registered as ERNative.
 */
package com.ixtazo.lib.ersdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixtazo.lib.ersdk.elements.EventData;
import com.ixtazo.lib.ersdk.elements.EventType;
import com.ixtazo.lib.ersdk.elements.devicecontext.DeviceContext;
import com.ixtazo.lib.ersdk.elements.userdata.UserData;
import com.ixtazo.lib.ersdk.survey.SurveyActivity;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class WebViewSdk implements SdkController {

    private WebView webView;

    private Context context;

    private final Gson gson;

    /**
     * Replaced on every load; restart passes null, so a restart reports nothing.
     */
    private ErSdkLoadingListener loadingListener;

    /**
     * Tag of the last load. It is compared case-insensitively on the next load and reused by
     * restart and initialization.
     */
    private String tag;
    /**
     * Set when a load is started, not when the page finishes.
     */
    private Date loadedAt;

    public WebViewSdk(Context context) {
        this.context = context;
        this.webView = new WebView(this.context);
        // serializeNulls makes null fields appear as JSON null instead of being left out, so the
        // script receives every key.
        this.gson = new GsonBuilder().serializeNulls().create();
    }

    @Override
    public void showSurvey(long surveyId, String surveyData, boolean canCancel) {
        Logger.debug("ErSDK.Webview", "showSurvey()");
        File index = SdkFiles.getSurveyIndexFile(context);
        // Without the survey index file no activity is started and the call is only logged.
        if (index.exists()) {
            Bundle bundle = new Bundle();
            bundle.putString("BUNDLE_SURVEY_DATA", surveyData);
            bundle.putLong("BUNDLE_SURVEY_ID", surveyId);
            bundle.putBoolean("BUNDLE_SURVEY_CANCELABLE", canCancel);

            Intent surveyIntent = new Intent(context, SurveyActivity.class);
            // NEW_TASK allows starting the activity from a context that is not an activity, such
            // as the application context.
            surveyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            surveyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            surveyIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            surveyIntent.putExtras(bundle);

            context.startActivity(surveyIntent);
        } else {
            Logger.warn("ErSDK.Webview", "Survey index.html does not exist!");
        }
    }

    /**
     * Cancels without extra data, while cancelSurveyWithData passes a second argument to the same
     * script function.
     */
    protected void cancelSurvey(final long surveyId) {
        Logger.debug("ErSDK.Webview", "cancelSurvey()");
        jsCancelSurvey(surveyId);
    }

    protected void cancelSurveyWithData(final long surveyId, String customData) {
        Logger.debug("ErSDK.Webview", "sdkJavascriptCancelSurvey()");
        // The data is passed as a JSON string literal so quotes in it can't break the script
        runJavascript("javascript:TwipeER.cancelSurvey(" + surveyId + "," + gson.toJson(customData) + ")");
    }

    protected void submitSurvey(String submitData) {
        Logger.debug("ErSDK.Webview", "submitSurvey()");
        jsSubmitSurvey(submitData);
    }

    protected void initSdkWebview() {
        Logger.debug("ErSDK.Webview", "initSdkWebview()");

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote inspection of the page is turned on only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled(0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Before KitKat the WebView needs an explicit database path for the database setting
            // to take effect.
            webView.getSettings().setDatabasePath("/data/data/" + context.getPackageName() + "/databases/");
        }

        if (SdkUtils.isApi11()) {
            webView.getSettings().setAllowContentAccess(true);
        }

        webView.getSettings().setBlockNetworkLoads(false);

        if (SdkUtils.isApi16()) {
            // File pages may not read other files or cross origins through script, although file
            // loading itself stays allowed.
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                Logger.debug("ErSDK.Webview", "onLoadResource: " + url);
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.debug("ErSDK.Webview", "page finished " + url);
                // loadDataWithBaseURL reports its base URL here, so only the template page
                // triggers initialization; any other page that finishes loading does not.
                if(url.equals("file:///android_asset/dre_index.html")) {
                    initializeSdk(tag, ErSDK.isDebugEnabled(), ErSDK.getDebugUrl());
                    if (loadingListener != null) {
                        loadingListener.onLoadFinished();
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Logger.debug("ErSDK.Webview", "page started " + url);
            }

            @Override
            public void onReceivedError(WebView view, int code, String desc, String url) {
                Logger.error("ErSDK.Webview", "error code:" + code);
                super.onReceivedError(view, code, desc, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading (WebView view, String url) {
                Logger.debug("ErSDK.Webview", "shouldOverrideUrlLoading " + url);
                // Returning false lets the WebView load every URL itself.
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage (ConsoleMessage message) {
                Logger.debug("ErSDK.Webview", "onConsoleMessage " + message.message());
                // Returning true consumes console messages, so they only reach the log.
                return true;
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.debug("ErSDK.Webview", "onJsAlert " + message);

                // This needs to be called otherwise the JS thread will be waiting for the
                // response.
                result.confirm();
                return true;
            }
        });

        // Exposed to the page's script as the global ERNative.
        webView.addJavascriptInterface(new JsBridge(this), "ERNative");
    }

    /**
     * Builds the comma-separated argument list for the track call. The event name, apiKey and
     * clientId are wrapped in double quotes, and the three objects are serialized by gson. For
     * example, OPEN gives "OPEN", {...}, "key", "id", {...}, {...}.
     */
    protected void trackEvent(EventType eventType, EventData eventData, String apiKey, String clientId, UserData userData, DeviceContext deviceContext) {
        Logger.debug("ErSDK.Webview", "track:" + eventType + ", " + apiKey + ", " + clientId);
        StringBuffer sb = new StringBuffer();
        sb.append("\"").append(eventType.name()).append("\"");
        sb.append(", ");
        sb.append(gson.toJson(eventData));
        sb.append(", ");
        sb.append("\"").append(apiKey).append("\"");
        sb.append(", ");
        sb.append("\"").append(clientId).append("\"");
        sb.append(", ");
        sb.append(gson.toJson(userData));
        sb.append(", ");
        sb.append(gson.toJson(deviceContext));
        jsTrack(sb.toString());
    }

    protected void loadJavascriptSdk(String tag, ErSdkLoadingListener sdkLoadingListener) throws IOException {
        Logger.debug("ErSDK.Webview", "loadJavascriptSDK(): " + tag);

        loadingListener = sdkLoadingListener;
        if (loadingListener != null) {
            loadingListener.onLoadStarted();
        }

        // The reset runs on the page still loaded, before the new load replaces it, so data stored
        // under the old tag is cleared. It is skipped on the first load, when no tag is set, and
        // when the tags differ only in case, such as "AB" and "ab".
        if (this.tag != null && !this.tag.toLowerCase().equals(tag.toLowerCase())) {
            Logger.debug("ErSDK.Webview", "ErTAG changed, flush data!");
            jsResetStorage();
        }

        this.tag = tag;
        String htmlString = SdkUtils.readAsset("dre_index.html", context);

        // Insert the path of the SDK script into the page
        if (htmlString != null) {
            // The placeholder becomes either the downloaded script path or the bundled asset URL.
            htmlString = htmlString.replace("@DRE_SDK_PATH@", SdkDownloader.getInstance(context).getSdkUrl());
        }

        // Using the asset URL as the base lets relative asset references resolve and gives
        // onPageFinished the URL it checks for.
        webView.loadDataWithBaseURL("file:///android_asset/dre_index.html", htmlString, "text/html", "UTF-8", null);

        loadedAt = new Date();
    }

    @Override
    public void restart() {
        Logger.debug("ErSDK.Webview", "restart()");

        // Reloads with the last tag only when internet is available; an IOException from reading
        // the asset is printed and otherwise ignored.
        if (ErSDK.hasInternetAccess()) {
            try {
                loadJavascriptSdk(tag, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Logger.warn("ErSDK.Webview", "SDK has no internet access, restart is skipped!");
        }
    }

    protected void resetStorage() {
        Logger.debug("ErSDK.Webview", "resetStorage()");
        jsResetStorage();
    }

    public Date getLoadedAt() {
        return loadedAt;
    }

    private void initializeSdk(String tag, boolean debug, String debugUrl) {
        Logger.debug("ErSDK.Webview", "sdkJavascriptInit()");

        ErTag key = new ErTag(tag);
        key.setDebug(debug);
        // A missing debug URL is sent as an empty string rather than JSON null.
        key.setDebugStreamURL(debugUrl != null ? debugUrl : "");
        runJavascript("javascript:TwipeER.initialize(" + gson.toJson(key) + ")");
    }

    private void jsCancelSurvey(final long surveyId) {
        Logger.debug("ErSDK.Webview", "sdkJavascriptCancelSurvey()");
        runJavascript("javascript:TwipeER.cancelSurvey(" + surveyId + ")");
    }

    private void jsSubmitSurvey(String surveyData) {
        Logger.debug("ErSDK.Webview", "sdkJavascriptSubmitSurvey()");
        // The data is passed as a JSON string literal so quotes in it can't break the script
        runJavascript("javascript:TwipeER.submitSurvey(" + gson.toJson(surveyData) + ")");
    }

    private void jsTrack(String jsonParams) {
        Logger.debug("ErSDK.Webview", "sdkJavascriptTrack()");
        runJavascript("javascript:TwipeER.track(" + jsonParams + ")");
    }

    private void jsResetStorage() {
        Logger.debug("ErSDK.Webview", "sdkJavascriptResetStorage()");
        runJavascript("javascript:TwipeER.resetStorage()");
    }

    /**
     * The javascript: URL runs its script in the current page. As with any WebView method, callers
     * must be on the thread that created the view.
     */
    protected void runJavascript(final String script) {
        Logger.debug("ErSDK.Webview", "runJavascript: " + script);

        if (webView != null) {
            webView.loadUrl(script);
        }
    }
}
