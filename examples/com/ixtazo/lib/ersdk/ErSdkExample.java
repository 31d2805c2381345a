/*
 * Drives the ER SDK end to end inside Robolectric. An in-memory zip holding one script is served
 * from a loopback HTTP server. initialize loads the SDK page into the WebView and starts the SDK
 * download, a page-view event is tracked, and once the download settles the SDK is restarted so
 * the page is rebuilt. The WebView is reached by reflection through ErSDK.webViewSdk and inspected
 * through its Robolectric shadow. The HTTP client override must be in place before initialize,
 * because initialize starts the download at once.
 */
package com.ixtazo.lib.ersdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.ixtazo.lib.ersdk.elements.EventData;
import com.ixtazo.lib.ersdk.elements.EventType;
import com.ixtazo.lib.ersdk.elements.devicecontext.DeviceContext;
import com.ixtazo.lib.ersdk.elements.userdata.UserData;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;

// The library's caller: initialise, track, update the SDK from a local server, restart on the new SDK
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErSdkExample {
    @Test
    public void run() throws Exception {
        // The zip exists only in memory; closing the ZipOutputStream at the end of the try block
        // writes the central directory, so zip.size() is final only after the block.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("twipe-er-sdk.min.js"));
            out.write("window.TwipeER = {};".getBytes());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            System.out.println("server: " + ex.getRequestMethod() + " " + ex.getRequestURI());
            ex.getResponseHeaders().add("x-amz-meta-s3cmd-attrs", "uid:0/md5:0f1e2d3c/mode:33188");
            boolean head = ex.getRequestMethod().equals("HEAD");
            // HttpServer treats -1 as no body, so a HEAD answer carries only the headers,
            // including the attribute header added above, while a GET gets the whole zip with its
            // exact length.
            ex.sendResponseHeaders(200, head ? -1 : zip.size());
            if (!head) ex.getResponseBody().write(zip.toByteArray());
            ex.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        // the download URL is fixed; this client sends its requests to the local server
        SdkDownloader.httpClient = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request()
                .newBuilder().url(chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build())
                .build())).build();

        Application app = RuntimeEnvironment.getApplication();
        CountDownLatch updated = new CountDownLatch(1);
        ErSDK.initialize(app, "demo-tag", null, new DownloadListener() {
            public void onSuccess() {
                System.out.println("update: done, SDK at " + SdkDownloader.getInstance(app).getSdkUrl()
                        + ", md5 " + new SdkPreferences(app).getSdkMd5());
                updated.countDown();
            }

            public void onError(int code, Exception error, File file) {
                System.out.println("update: error " + code + " " + error);
                updated.countDown();
            }
        });
        // webView is a private field of WebViewSdk, so it is read by reflection to get at its
        // shadow.
        Field field = WebViewSdk.class.getDeclaredField("webView");
        field.setAccessible(true);
        WebView webView = (WebView) field.get(ErSDK.webViewSdk);
        ShadowWebView shadow = shadowOf(webView);
        System.out.println("page:\n" + shadow.getLastLoadDataWithBaseURL().data);
        // Robolectric loads no pages itself, so onPageFinished is called by hand to let the client
        // run what it does after a page loads.
        shadow.getWebViewClient().onPageFinished(webView, "file:///android_asset/dre_index.html");
        System.out.println("js: " + shadow.getLastLoadedUrl());

        EventData data = new EventData();
        data.put("articleId", "a-42");
        ErSDK.track(EventType.PAGE_VIEW, data, "api-key", "client-1", new UserData("user-7"), new DeviceContext());
        System.out.println("js: " + shadow.getLastLoadedUrl());

        // Both callbacks count down the latch, so the wait ends on success or on error; after ten
        // seconds it goes on regardless, since the await result is ignored.
        updated.await(10, TimeUnit.SECONDS);
        ErSDK.webViewSdk.restart();
        System.out.println("page after update:\n" + shadow.getLastLoadDataWithBaseURL().data);
        server.stop(0);
    }
}
