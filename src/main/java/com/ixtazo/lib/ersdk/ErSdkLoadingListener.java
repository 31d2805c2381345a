/*
 * Callbacks around loading the JS SDK into the WebView.
 */
package com.ixtazo.lib.ersdk;

public interface ErSdkLoadingListener {
    void onLoadStarted();

    void onLoadFinished();
}
