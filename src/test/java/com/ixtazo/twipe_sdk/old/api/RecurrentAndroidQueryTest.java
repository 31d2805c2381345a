/*
 * Drives RecurrentAndroidQuery against a local ReplicaServer that answers with a scripted sequence
 * of replies, checking retries, timeouts and downloads. The sync tests read the per-attempt
 * timeouts from the "AQuery" log and count attempts through server.paths. The download tests go
 * through the download helper. It registers listeners that feed the shared events list, then polls
 * while idling the main looper so posted callbacks run. Success and failure must arrive on the
 * main looper, which onMain asserts, while size and progress events carry no such check.
 */
package com.ixtazo.twipe_sdk.old.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ixtazo.twipe_sdk.host.ReplicaServer;
import com.ixtazo.twipe_sdk.host.ReplicaServer.Reply;
import com.ixtazo.twipe_sdk.old.api.model.error.TWApiException;
import com.ixtazo.twipe_sdk.old.utils.ReplicaLightController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecurrentAndroidQueryTest {

    /**
     * A server error with no content type and an empty body; listed several times in a reply
     * sequence it makes each of those attempts fail.
     */
    private static final Reply FAIL = new Reply(500, null, new byte[0]);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the size and progress listeners may add to it from a thread other than
     * the one polling it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void syncSucceedsOnThirdAttemptWithGrowingTimeouts() throws Exception {
        // Two failures then a JSON body: the third attempt succeeds, and the logged timeouts show
        // 5000 ms growing by 5000 on each attempt.
        try (ReplicaServer server = new ReplicaServer(FAIL, FAIL, new Reply(200, "application/json", "{\"a\":1}".getBytes()))) {
            JSONObject result = new RecurrentAndroidQuery<>(app, JSONObject.class, server.url("/q")).sync();
            assertEquals(1, result.getInt("a"));
            List<String> sent = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AQuery")) sent.add(item.msg);
            String q = server.url("/q");
            assertEquals(Arrays.asList("sync " + q + " timeout 5000", "sync " + q + " timeout 10000",
                    "sync " + q + " timeout 15000"), sent);
        }
    }

    @Test
    public void tooManyRequestsThrowsAtOnceAndThreeFailuresGiveNull() throws Exception {
        // A 429 reply ends the call with TWApiException on the first attempt instead of being
        // retried; fail() catches a normal return.
        try (ReplicaServer server = new ReplicaServer(new Reply(429, null, new byte[0]))) {
            new RecurrentAndroidQuery<>(app, String.class, server.url("/q")).sync();
            fail();
        } catch (TWApiException e) {
            assertEquals(429, e.getStatus());
        }
        try (ReplicaServer server = new ReplicaServer(FAIL)) {
            assertNull(new RecurrentAndroidQuery<>(app, String.class, server.url("/q")).sync());
            // A 500 is retried, unlike 429: three attempts, then sync gives null.
            assertEquals(3, server.paths.size());
        }
    }

    @Test
    public void downloadWritesFileAndReportsSizeAndProgressFromLightUrl() throws Exception {
        byte[] data = new byte[2500];
        Arrays.fill(data, (byte) 7);
        File file = new File(app.getCacheDir(), "d/page.jpg");
        // Light mode takes the third and fourth description fields for the path, so the request
        // goes to /f/30/40/item/2; with light off the next test sees /f/10/20/item/2.
        ReplicaLightController.getInstance().setLight(true);
        // The controller is a shared singleton, so the downloaded size is checked as a difference
        // from this reading.
        long before = ReplicaLightController.getInstance().getDownloadedDataSize();
        // The content type carries a parameter after the semicolon, yet still matches the expected
        // image/jpeg.
        try (ReplicaServer server = new ReplicaServer(new Reply(200, "image/jpeg; q=1", data))) {
            download(server, file);
            assertEquals(Arrays.asList("/f/30/40/item/2"), server.paths);
        }
        assertEquals("size 2500", events.get(0));
        assertEquals(Arrays.asList("progress 2500", "success " + file), events.subList(events.size() - 2, events.size()));
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        assertEquals(2500, ReplicaLightController.getInstance().getDownloadedDataSize() - before);
    }

    @Test
    public void downloadRetriesWrongContentTypeThenFailsOnMainThread() throws Exception {
        ReplicaLightController.getInstance().setLight(false);
        // A text/html body never matches image/jpeg, so all three attempts are spent and only the
        // failure event is recorded, with no size or progress.
        try (ReplicaServer server = new ReplicaServer(new Reply(200, "text/html", "<p/>".getBytes()))) {
            download(server, new File(app.getCacheDir(), "x.jpg"));
            assertEquals(Arrays.asList("/f/10/20/item/2", "/f/10/20/item/2", "/f/10/20/item/2"), server.paths);
        }
        assertEquals(Arrays.asList("failure"), events);
    }

    private void download(ReplicaServer server, File file) throws Exception {
        RecurrentAndroidQuery<File> query = new RecurrentAndroidQuery<>(app, File.class, server.url("/f/"));
        query.setListener(new RecurrentAndroidQuery.RecurrentQueryListener<File>() {
            public void onQuerySuccess(File f) { onMain("success " + f); }
            public void onQueryFailure() { onMain("failure"); }
        });
        query.setProgressListener(new RecurrentAndroidQuery.RecurrentProgressListener() {
            public void onProgressChanged(long p) { events.add("progress " + p); }
            public void onObtainedSize(long size) { events.add("size " + size); }
        });
        query.downloadAsync(new RecurrentAndroidQuery.FileDescription("10", "20", "30", "40", "item", "2", null, null, null),
                file, "image/jpeg");
        // Polls for up to 500 rounds of 10 ms (about 5 s), idling the main looper each round so
        // callbacks posted there run; running out does not fail here, the caller's assertions do.
        for (int i = 0; i < 500 && !events.contains("failure") && !events.contains("success " + file); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void onMain(String event) {
        // A callback delivered off the main looper raises an assertion error instead of recording
        // its event.
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        events.add(event);
    }
}
