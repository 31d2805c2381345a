/*
 * What JsBridge forwards to: showing a survey and restarting the SDK.
 */
package com.ixtazo.lib.ersdk;

public interface SdkController {
    void showSurvey(long surveyId, String surveyData, boolean canCancel);

    void restart();
}
