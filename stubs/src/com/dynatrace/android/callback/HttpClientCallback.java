// Stand-in for the monitoring agent's Apache HttpClient hooks, not served by Maven Central: the
// request goes straight to the client; nothing is measured.
package com.dynatrace.android.callback;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

import java.io.IOException;

public final class HttpClientCallback {

    private HttpClientCallback() {
    }

    public static void newInstance(HttpUriRequest request) {
    }

    public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
        return client.execute(request);
    }
}
