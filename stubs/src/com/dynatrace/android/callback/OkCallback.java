// Stands in for the monitoring agent's OkHttp callback wrapper (not served by Maven Central):
// it hands the call to OkHttp unchanged.
package com.dynatrace.android.callback;

import okhttp3.Call;
import okhttp3.Callback;

public final class OkCallback {
    public static void enqueue(Call call, Callback callback) {
        call.enqueue(callback);
    }
}
