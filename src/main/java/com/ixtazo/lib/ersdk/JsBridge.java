package com.ixtazo.lib.ersdk;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

// What the SDK page calls as ERNative
public class JsBridge {
    private final SdkController controller;

    public JsBridge(SdkController controller) {
        this.controller = controller;
    }

    @JavascriptInterface
    public void showSurvey(long surveyId, String surveyData, boolean canCancel) {
        controller.showSurvey(surveyId, surveyData, canCancel);
    }

    @JavascriptInterface
    public void restart() {
        // JavaScript calls arrive on a background thread; the WebView is driven from the main thread
        new Handler(Looper.getMainLooper()).post(controller::restart);
    }
}
