/*
 * Robolectric tests for the SDK's script download, page loading and JavaScript bridge. Before each
 * test a loopback HTTP server is started that serves a zip holding one script, and an OkHttp
 * interceptor routes every downloader request to it. The downloader and web-view singletons are
 * also cleared before each test. The update and initialize helpers block until the
 * DownloadListener reports. webView reads the SDK's private WebView by reflection so that its
 * shadow can show what was loaded.
 */
package com.ixtazo.lib.ersdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixtazo.lib.ersdk.elements.EventData;
import com.ixtazo.lib.ersdk.elements.EventType;
import com.ixtazo.lib.ersdk.elements.devicecontext.DeviceContext;
import com.ixtazo.lib.ersdk.elements.userdata.UserData;
import com.ixtazo.lib.ersdk.survey.SurveyActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ErSdkTest.DebugFlagShadow.class)
public class ErSdkTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /**
     * Read on the server thread and changed by tests to make the server fail, hence volatile.
     */
    private volatile int status = 200;

    /** Keeps the WebView debugging flag, which Robolectric drops. */
    @Implements(WebView.class)
    public static class DebugFlagShadow extends ShadowWebView {
        /**
         * Null until the SDK sets the flag, so a test can tell whether it was set at all.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    /**
     * Captures a DownloadListener outcome; the latch is released on success or error, and the
     * error fields stay null after a success.
     */
    static class Result implements DownloadListener {
        final CountDownLatch done = new CountDownLatch(1);
        int code;
        Exception error;
        File file;

        public void onSuccess() { done.countDown(); }

        public void onError(int code, Exception error, File file) {
            this.code = code; this.error = error; this.file = file;
            done.countDown();
        }

        Result await() throws InterruptedException {
            // Fails the test when no outcome arrives within ten seconds instead of hanging.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Builds the archive in memory once per test, holding one script entry; its bytes are the
        // body of every GET.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("twipe-er-sdk.min.js"));
            out.write("window.TwipeER = {};".getBytes());
        }
        // Port 0 lets the system pick a free port, which is read back for the interceptor.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestMethod());
            // The md5 field of this header is what ends up stored as the SDK's md5, as the first
            // test checks.
            ex.getResponseHeaders().add("x-amz-meta-s3cmd-attrs", "uid:0/md5:abc/mode:33188");
            boolean head = ex.getRequestMethod().equals("HEAD");
            // A HEAD reply gets length -1, meaning headers only and no body.
            ex.sendResponseHeaders(status, head ? -1 : zip.size());
            if (!head) ex.getResponseBody().write(zip.toByteArray());
            ex.close();
        });
        server.start();
        int port = server.getAddress().getPort();
        // Rewrites scheme, host and port of every request, so whatever URL the downloader uses
        // reaches the local server.
        SdkDownloader.httpClient = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request()
                .newBuilder().url(chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(port).build())
                .build())).build();
        // Clearing both singletons keeps state from an earlier test out of this one.
        SdkDownloader.instance = null;
        ErSDK.webViewSdk = null;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Result update() throws Exception {
        Result result = new Result();
        SdkDownloader.getInstance(app).downloadSdk(result);
        return result.await();
    }

    private void initialize(String tag) throws Exception {
        Result result = new Result();
        ErSDK.initialize(app, tag, null, result);
        result.await();
    }

    private static WebView webView() throws Exception {
        Field field = WebViewSdk.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (WebView) field.get(ErSDK.webViewSdk);
    }

    private static ShadowWebView web() throws Exception {
        return shadowOf(webView());
    }

    @Test
    public void updateDownloadsANewSdkAndSkipsAKnownOne() throws Exception {
        // Before any download, the SDK is read from the bundled asset.
        SdkDownloader downloader = SdkDownloader.getInstance(app);
        assertEquals("file:///android_asset/twipe-er-sdk.min.js", downloader.getSdkUrl());

        assertNull(update().error);
        File sdk = new File(SdkFiles.getSdkDirectory(app), "twipe-er-sdk.min.js");
        assertTrue(sdk.exists());
        assertEquals(sdk.getAbsolutePath(), downloader.getSdkUrl());
        assertEquals("abc", new SdkPreferences(app).getSdkMd5());
        // A new SDK costs a HEAD to read the md5, then a GET for the archive.
        assertEquals(List.of("HEAD", "GET"), requests);

        requests.clear();
        // With the md5 already stored, the HEAD alone ends the update, and the listener gets an
        // SdkException.
        assertTrue(update().error instanceof SdkException);
        assertEquals(List.of("HEAD"), requests);
    }

    @Test
    public void httpErrorReachesTheListener() throws Exception {
        status = 500;
        Result result = update();
        assertEquals(500, result.code);
        assertNull(result.file);
        // A failed download stores no md5, so the next update tries again.
        assertNull(new SdkPreferences(app).getSdkMd5());

        // the archive can't be written
        status = 200;
        File zip = new File(SdkFiles.getSdkDirectory(app), "sdk.zip");
        // A directory at the archive's path makes the write fail with an IOException, and the
        // listener is told which file.
        zip.mkdirs();
        result = update();
        assertTrue(result.error instanceof IOException);
        assertEquals(zip, result.file);
    }

    @Test
    public void loadBuildsThePageAndInitialisesOnFinish() throws Exception {
        ErSDK.setDebug(true, "http://debug.test");
        List<String> loading = new CopyOnWriteArrayList<>();
        ErSDK.initialize(app, "TagA", new ErSdkLoadingListener() {
            public void onLoadStarted() { loading.add("started"); }
            public void onLoadFinished() { loading.add("finished"); }
        }, new Result());
        // a release build's page is not debuggable and can't read other files
        assertEquals(Boolean.FALSE, DebugFlagShadow.debugging);
        assertFalse(webView().getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView().getSettings().getAllowUniversalAccessFromFileURLs());
        ShadowWebView.LoadDataWithBaseURL page = web().getLastLoadDataWithBaseURL();
        // Nothing was downloaded, so the page points at the asset copy of the script.
        assertEquals("file:///android_asset/dre_index.html", page.baseUrl);
        assertTrue(page.data.contains("<script src=\"file:///android_asset/twipe-er-sdk.min.js\">"));

        // Simulates the page finishing; only then is the initialise call issued, with tag and
        // debug settings as JSON.
        web().getWebViewClient().onPageFinished(new WebView(app), page.baseUrl);
        assertEquals("javascript:TwipeER.initialize({\"tag\":\"TagA\",\"debug\":true,\"debugStreamURL\":\"http://debug.test\"})",
                web().getLastLoadedUrl());
        assertEquals(List.of("started", "finished"), loading);
        // The debug setting is static, so it is reset for the following tests.
        ErSDK.setDebug(false, null);
    }

    @Test
    public void tagChangeResetsStorageAndRestartNeedsNetwork() throws Exception {
        initialize("TagA");
        // A tag differing only in case counts as the same tag: no JavaScript runs.
        initialize("taga");
        assertNull(web().getLastLoadedUrl());
        initialize("TagB");
        // A new tag makes the SDK clear its stored state in the page.
        assertEquals("javascript:TwipeER.resetStorage()", web().getLastLoadedUrl());

        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowWebView.LoadDataWithBaseURL page = web().getLastLoadDataWithBaseURL();
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        ErSDK.webViewSdk.restart();
        // Without an active network restart leaves the page alone; the same load record is still
        // the latest.
        assertSame(page, web().getLastLoadDataWithBaseURL());

        shadowOf(manager).setActiveNetworkInfo(online);
        ((JsBridge) web().getJavascriptInterface("ERNative")).restart();
        // A restart from JavaScript is posted to the main looper, so the looper must run before
        // the page is reloaded.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(page, web().getLastLoadDataWithBaseURL());
    }

    @Test
    public void trackAndSurveyPassTheirDataAsJson() throws Exception {
        initialize("TagA");
        EventData data = new EventData();
        data.put("title", "A \"quote\"");
        ErSDK.track(EventType.PAGE_VIEW, data, "key", "client", new UserData("u1"), new DeviceContext());
        // Arguments are passed as JSON: quotes in event data are escaped, and the device context
        // opens with the os field.
        assertTrue(web().getLastLoadedUrl(), web().getLastLoadedUrl().startsWith("javascript:TwipeER.track(\"PAGE_VIEW\", "
                + "{\"title\":\"A \\\"quote\\\"\"}, \"key\", \"client\", {\"userId\":\"u1\"}, {\"os\":\"Android\","));

        JsBridge bridge = (JsBridge) web().getJavascriptInterface("ERNative");
        bridge.showSurvey(7, "{\"q\":1}", true);
        // Without the survey index file, no survey activity starts.
        assertNull(shadowOf(app).getNextStartedActivity());

        File index = SdkFiles.getSurveyIndexFile(app);
        index.getParentFile().mkdirs();
        // An empty index file is enough for the survey to open.
        new FileWriter(index).close();
        bridge.showSurvey(7, "{\"q\":1}", true);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), intent.getComponent().getClassName());

        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
        WebView survey = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        SurveyActivity.SurveyBridge answers = (SurveyActivity.SurveyBridge) shadowOf(survey).getJavascriptInterface("ERNative");
        // The survey page receives the same JSON string that showSurvey was given.
        assertEquals("{\"q\":1}", answers.getSurveyData());
        answers.submit("{\"answer\":\"yes\"}");
        // Answers go back to the SDK's page as a quoted JSON string, and the survey activity
        // finishes.
        assertEquals("javascript:TwipeER.submitSurvey(\"{\\\"answer\\\":\\\"yes\\\"}\")", web().getLastLoadedUrl());
        assertTrue(activity.isFinishing());
    }
}
