/*
 * Keeps one shared downloader that fetches a zipped SDK bundle over HTTP, unpacks it into the SDK
 * directory and records where the unpacked script lives. A download runs in two asynchronous steps
 * on the shared OkHttp client. First a HEAD request compares the remote MD5, read from a response
 * header, with the MD5 saved in preferences. Only when the hashes differ, or no remote hash is
 * found, does a GET write the zip to disk, extract it, store the script path and then the new MD5.
 * Results reach the caller through the listener on OkHttp's callback thread, and getSdkUrl later
 * hands the stored path to the page loader.
 */
package com.ixtazo.lib.ersdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class SdkDownloader {

    /**
     * One client for every instance, so all HEAD and GET calls share its connection pool and
     * dispatcher.
     */
    protected static OkHttpClient httpClient = new OkHttpClient();
    /**
     * Bundled script returned by getSdkUrl until a downloaded script path has been saved.
     */
    private static String defaultSdkUrl = "file:///android_asset/twipe-er-sdk.min.js";

    protected final Context context;
    protected SdkPreferences preferences;

    protected static SdkDownloader instance;

    /**
     * The context from the first call is the one kept; contexts passed on later calls are ignored.
     */
    public static SdkDownloader getInstance(Context context) {
        if (instance == null) {
            instance = new SdkDownloader(context);
        }
        return instance;
    }

    protected SdkDownloader(Context context) {
        this.context = context;
        this.preferences = new SdkPreferences(this.context);
    }

    public void downloadSdk(DownloadListener listener) {
        Logger.debug("ErSDK.SdkDownloader", "downloadSDK()");
        checkForUpdate(listener);
    }

    protected void checkForUpdate(final DownloadListener listener) {
        Logger.debug("ErSDK.SdkDownloader", "checkUpdateAvailable()");

        // A HEAD request returns only headers, so the hash can be compared without transferring
        // the zip.
        head("https://sdk.cdn.example/production/sdk.zip", null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(-1, e, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only the status and headers of this HEAD answer are read
                response.close();
                if (!response.isSuccessful()) {
                    listener.onError(response.code(), new IOException("Unexpected code " + response), null);
                    return;
                }

                String md5Value = extractMd5(response.headers());
                Logger.debug("ErSDK.SdkDownloader", "md5Value: " + md5Value);

                // A null hash never equals the saved one, so a missing or malformed header always
                // leads to a download. A matching hash is reported through onError with an
                // SdkException, not through onSuccess.
                if (md5Value != null && md5Value.equals(preferences.getSdkMd5())) {
                    Logger.warn("ErSDK.SdkDownloader", "Available version is already downloaded!, " + md5Value);
                    listener.onError(response.code(), new SdkException("Available version is already downloaded!, " + md5Value), null);
                } else {
                    startDownload(listener);
                }
            }
        });
    }

    protected void startDownload(final DownloadListener listener) {
        Logger.debug("ErSDK.SdkDownloader", "startDownload()");

        // The zip lands in the SDK directory and is extracted beside itself, since its parent is
        // that same directory.
        final File file =  new File(SdkFiles.getSdkDirectory(this.context), "sdk.zip");

        get("https://sdk.cdn.example/production/sdk.zip", null, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.warn("ErSDK.SdkDownloader", "onFailure: " + file.getAbsolutePath() + ", error: " + e.getMessage());
                listener.onError(-1, e, file);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Logger.debug("ErSDK.SdkDownloader", "Download successful");

                if (!response.isSuccessful()) {
                    listener.onError(response.code(), new IOException("Unexpected code " + response), null);
                    return;
                }

                try {
                    // Persist to disk
                    try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                        sink.writeAll(response.body().source());
                    }

                    // The path is saved before the MD5, and both only after extraction succeeds.
                    // If writing or extracting throws, the saved hash stays old and the next check
                    // downloads again.
                    new ZipExtractor(file.getAbsolutePath(), file.getParent()).extract();

                    setSdkFile(new File(SdkFiles.getSdkDirectory(context), "twipe-er-sdk.min.js"));

                    // The hash is taken from this GET response's headers, not from the earlier
                    // HEAD.
                    String md5Value = extractMd5(response.headers());
                    preferences.setSdkMd5(md5Value);
                    listener.onSuccess();
                } catch (SdkException | IOException e) {
                    e.printStackTrace();
                    listener.onError(response.code(), e, file);
                }
            }
        });
    }

    /**
     * Splits the attrs header value on "/" and keeps a token containing "md5" only when it splits
     * on ":" into exactly two parts; the last such token wins. For example, "uid:0/md5:abc/mode:1"
     * gives "abc". Returns null when the header is absent or has no such token.
     */
    private String extractMd5(Headers headers) {
        String md5Value = null;
        for (int i = 0, size = headers.size(); i < size; i++) {
            // check x-amz-meta-s3cmd-attrs
            // check md5
            String headerName = headers.name(i);
            if(headerName.equalsIgnoreCase("x-amz-meta-s3cmd-attrs")) {
                String headerValue = headers.value(i);
                String[] tokens = headerValue.split("/");
                if(tokens != null && tokens.length > 0) {
                    // walk through each tokens
                    for (String token : tokens) {
                        if(token.contains("md5")) {
                            // the format is like this "md5:<somehash>"
                            String[] md5parts = token.split(":");
                            if(md5parts.length == 2) {
                                md5Value = md5parts[1];
                            }
                        }
                    }
                }
            }
        }
        return md5Value;
    }

    /**
     * A null header set is replaced by an empty one; enqueue returns at once and the callback runs
     * later on a background thread.
     */
    protected static void get(String url, Headers headers, Callback callback) {
        if(headers == null) {
            headers = new Headers.Builder().build();
        }

        Request request = new Request.Builder()
                .url(url)
                .headers(headers)
                .get()
                .build();

        httpClient.newCall(request).enqueue(callback);
    }

    protected static void head(String url, Headers headers, Callback callback) {
        if(headers == null) {
            headers = new Headers.Builder().build();
        }

        Request request = new Request.Builder()
                .url(url)
                .headers(headers)
                .head()
                .build();

        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Returns the saved downloaded-script path if one exists, otherwise the bundled asset URL.
     */
    public String getSdkUrl() {
        String url = preferences.getSdkPath();
        return url != null ? url : defaultSdkUrl;
    }

    private void setSdkFile(File sdkFile) {
        setSdkPath(sdkFile.getAbsolutePath());
    }

    private void setSdkPath(String sdkPath) {
        preferences.setSdkPath(sdkPath);
    }
}
