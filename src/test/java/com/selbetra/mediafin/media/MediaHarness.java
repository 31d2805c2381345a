package com.selbetra.mediafin.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import androidx.media.MediaBrowserServiceCompat;
import com.selbetra.mediafin.data.api.ApiClientTest;
import com.selbetra.mediafin.stub.ApiServer;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The device's and the JS side's part for the media tests and the app example. */
public final class MediaHarness {
    /** Starts the stub API server and sets what the JS side sets (remote-config credentials). */
    public static ApiServer startServer() throws Exception {
        ApiServer server = ApiClientTest.startServer();
        // every audio file "plays" 600 s on the shadow media player
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        return server;
    }

    /** Creates the service and lets media browsers bind to it, as the system would. */
    public static MusicService startService() {
        Application app = RuntimeEnvironment.getApplication();
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
