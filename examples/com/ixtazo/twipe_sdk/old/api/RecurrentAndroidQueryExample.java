/*
 * Exercises RecurrentAndroidQuery against a local ReplicaServer holding two canned replies: a JSON
 * edition and a 5000-byte image. A synchronous query returns a JSONObject. An asynchronous
 * download then writes into the cache directory and reports size, progress and result through its
 * listeners. The test thread polls a flag that the result listener sets, then prints the paths the
 * server saw and the byte count ReplicaLightController has totalled.
 */
package com.ixtazo.twipe_sdk.old.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ixtazo.twipe_sdk.host.ReplicaServer;
import com.ixtazo.twipe_sdk.host.ReplicaServer.Reply;
import com.ixtazo.twipe_sdk.old.utils.ReplicaLightController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** The library's caller: a sync JSON query, then a file download with size and progress. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecurrentAndroidQueryExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] page = new byte[5000];
        try (ReplicaServer server = new ReplicaServer(
                new Reply(200, "application/json", "{\"edition\":\"2024-05-01\",\"pages\":24}".getBytes()),
                new Reply(200, "image/jpeg", page))) {
            JSONObject edition = new RecurrentAndroidQuery<>(app, JSONObject.class, server.url("/api/edition")).sync();
            System.out.println("query result: " + edition);

            // A one-element array lets the anonymous listener set the flag, since captured locals
            // must be effectively final.
            final boolean[] done = {false};
            File file = new File(app.getCacheDir(), "pages/1.jpg");
            RecurrentAndroidQuery<File> download = new RecurrentAndroidQuery<>(app, File.class, server.url("/pages/"));
            download.setListener(new RecurrentAndroidQuery.RecurrentQueryListener<File>() {
                public void onQuerySuccess(File f) { System.out.println("downloaded " + f + " (" + f.length() + " bytes)"); done[0] = true; }
                public void onQueryFailure() { System.out.println("download failed"); done[0] = true; }
            });
            download.setProgressListener(new RecurrentAndroidQuery.RecurrentProgressListener() {
                public void onProgressChanged(long p) { System.out.println("progress " + p); }
                public void onObtainedSize(long size) { System.out.println("size " + size); }
            });
            download.downloadAsync(new RecurrentAndroidQuery.FileDescription("1200", "1600", "600", "800", "page1", "3", null, null, null),
                    file, "image/jpeg");
            // Robolectric runs main-looper work only when it is idled, so each pass idles it; the
            // loop has no timeout and ends only when a result callback sets the flag.
            while (!done[0]) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("server was asked for " + server.paths);
            System.out.println("bytes downloaded this session: " + ReplicaLightController.getInstance().getDownloadedDataSize());
        }
    }
}
