/*
 * Full-screen WebView activity for one survey. It reads the survey id, data and cancel flag from
 * intent extras, and loads the survey index from the SDK directory. It exposes SurveyBridge as
 * ERNative, so the page can fetch the data and submit or cancel; either action reports to ErSDK
 * and closes the activity.
 */
package com.ixtazo.lib.ersdk.survey;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ixtazo.lib.ersdk.ErSDK;
import com.ixtazo.lib.ersdk.SdkFiles;

// Shows the survey index page; the page reads the survey data and answers through ERNative
public class SurveyActivity extends Activity {
    private long surveyId;
    private String surveyData;
    private boolean cancelable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras; a missing key reads as 0, null or false.
        Bundle extras = getIntent().getExtras();
        surveyId = extras.getLong("BUNDLE_SURVEY_ID");
        surveyData = extras.getString("BUNDLE_SURVEY_DATA");
        cancelable = extras.getBoolean("BUNDLE_SURVEY_CANCELABLE");

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.addJavascriptInterface(new SurveyBridge(), "ERNative");
        setContentView(webView);
        webView.loadUrl(Uri.fromFile(SdkFiles.getSurveyIndexFile(this)).toString());
    }

    @Override
    public void onBackPressed() {
        // When the survey is not cancelable the back press is swallowed, so only the page can
        // close the survey.
        if (cancelable) {
            ErSDK.cancelSurvey(surveyId);
            super.onBackPressed();
        }
    }

    public class SurveyBridge {
        @JavascriptInterface
        public String getSurveyData() {
            return surveyData;
        }

        @JavascriptInterface
        public void submit(final String data) {
            // JavascriptInterface methods run off the main thread, so ErSDK and finish are called
            // on the UI thread.
            runOnUiThread(() -> {
                ErSDK.submitSurvey(data);
                finish();
            });
        }

        @JavascriptInterface
        public void cancel(final String data) {
            runOnUiThread(() -> {
                ErSDK.cancelSurveyWithData(surveyId, data);
                finish();
            });
        }
    }
}
