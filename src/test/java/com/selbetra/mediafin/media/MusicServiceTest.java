/*
 * Tests MusicService as a media browser service and media session against the stub API server,
 * under Robolectric with a custom media session shadow. connect starts the service through
 * MediaHarness, which registers its binder for bind requests, then connects a MediaBrowserCompat.
 * subscribe and await run the main looper until callbacks arrive. The service's requests are
 * counted from the server's request log to check caching and refresh. Other tests drive a
 * MediaControllerCompat on the session token to play, read playback state and send commands, or
 * check the work item, browser connection and album-art provider the app provides.
 */
package com.selbetra.mediafin.media;

import static com.selbetra.mediafin.media.MediaHarness.await;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.selbetra.mediafin.managers.PlayedStateManager;
import com.selbetra.mediafin.media.library.AlbumArtContentProvider;
import com.selbetra.mediafin.stub.ApiServer;
import com.selbetra.mediafin.stub.MediaSessionServiceShadow;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionServiceShadow.class, MediaSessionServiceShadow.Controller.class})
public class MusicServiceTest {
    ApiServer server;
    Application app = RuntimeEnvironment.getApplication();
    // Set by connect, or directly by tests that need only the session and no browser.
    MusicService service;
    MediaBrowserCompat browser;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh stub server with its URL and credentials set, and a 600 s
        // duration for every media source.
        server = MediaHarness.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void connect() {
        service = MediaHarness.startService();
        browser = new MediaBrowserCompat(app, new ComponentName(app, MusicService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Returns only once the browser's connection callback has run on the main looper.
        await(browser::isConnected);
    }

    /** Subscribes and collects every list delivered for the parent. */
    private List<List<MediaItem>> subscribe(String parentId) {
        // Every delivery for the parent is appended, so a later notification after a refresh shows
        // up as an extra entry; the method waits only for the first.
        List<List<MediaItem>> loads = new ArrayList<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaItem> children) {
                loads.add(children);
            }
        });
        await(() -> !loads.isEmpty());
        return loads;
    }

    private List<String> ids(List<MediaItem> items) {
        return items.stream().map(MediaItem::getMediaId).collect(Collectors.toList());
    }

    private long requests(String path) {
        // Counts recorded requests whose text contains the path, whatever status they got.
        return server.requests.stream().filter(r -> r.contains(path)).count();
    }

    @Test
    public void rootListsRecentAndAllPodcastsAndNonSubscriberGetsFreePlaylists() {
        connect();
        // Root id "/", with search advertised in the root extras.
        assertEquals("/", browser.getRoot());
        assertTrue(browser.getExtras().getBoolean("android.media.browse.SEARCH_SUPPORTED"));
        List<MediaItem> root = subscribe("/").get(0);
        assertEquals(List.of("__RECENT__", "__FREE_PLAYLISTS_ROOT__"), ids(root));
        assertTrue(root.get(0).isBrowsable());
        List<MediaItem> recent = subscribe("__RECENT__").get(0);
        // Ten recent clips, the first of them playable rather than a folder.
        assertEquals(10, recent.size());
        assertTrue(recent.get(0).isPlayable());
        // premium playlists (markets, tech) are left out; the one without artwork is dropped
        assertEquals(List.of("pl-de7", "pl-culture", "pl-sp-bank", "pl-sp-energy"),
                ids(subscribe("__FREE_PLAYLISTS_ROOT__").get(0)));
    }

    @Test
    public void subscriberGetsEveryPlaylist() throws Exception {
        // Stores a subscriber user token, expiring an hour ahead in seconds, before the service
        // connects, so the catalog is loaded for a subscriber.
        MasterKey key = new MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
        EncryptedSharedPreferences.create(app, "RN_ENCRYPTED_STORAGE_SHARED_PREF", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM).edit()
                .putString("userToken_prod", "{\"accessToken\":\"user-token-subscriber\",\"refreshToken\":\"r\",\"expires\":"
                        + (System.currentTimeMillis() / 1000 + 3600) + ",\"type\":\"user\"}").commit();
        connect();
        // A subscriber also sees the premium playlists, in catalog order among the free ones.
        assertEquals(List.of("pl-markets", "pl-de7", "pl-tech", "pl-culture", "pl-sp-bank", "pl-sp-energy"),
                ids(subscribe("__FREE_PLAYLISTS_ROOT__").get(0)));
    }

    @Test
    public void playlistClipsLoadOnceAndAreCached() {
        connect();
        List<MediaItem> clips = subscribe("pl-de7").get(0);
        assertEquals(List.of("de7-0503", "de7-0502", "de7-0501", "de7-0430"), ids(clips));
        browser.unsubscribe("pl-de7");
        // Resubscribing after unsubscribe gives the same list with no new request: the playlist
        // URN is queried once.
        assertEquals(ids(clips), ids(subscribe("pl-de7").get(0)));
        assertEquals(1, requests("urn:playlist:pl-de7"));
    }

    @Test
    public void refreshReloadsAndNotifiesSubscribers() {
        connect();
        List<List<MediaItem>> loads = subscribe("__RECENT__");
        List<Bundle> answered = new ArrayList<>();
        Bundle extras = new Bundle();
        extras.putString("parentId", "__RECENT__");
        // The REFRESH action names the parent to reload in its extras; both the result callback
        // and a second onChildrenLoaded must arrive.
        browser.sendCustomAction("REFRESH", extras, new MediaBrowserCompat.CustomActionCallback() {
            @Override
            public void onResult(String action, Bundle extras, Bundle resultData) {
                answered.add(extras);
            }
        });
        await(() -> loads.size() == 2 && answered.size() == 1);
        // Two of each: one from the first load and one from the refresh.
        assertEquals(2, requests("/mediafin/clips"));
        assertEquals(2, requests("/mediafin/playlists"));
    }

    @Test
    public void failedCatalogPutsErrorStateWithAutomotiveMessage() throws Exception {
        // Binds a loopback port and closes it at the end of the block, so the base URL points at a
        // port with nothing listening and the catalog calls cannot connect.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("api.base.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        // No browser connects here; the error state must reach the session with the service only
        // created.
        service = MediaHarness.startService();
        MediaControllerCompat controller = new MediaControllerCompat(app, service.getSessionToken());
        await(() -> controller.getPlaybackState() != null);
        assertEquals(PlaybackStateCompat.STATE_ERROR, controller.getPlaybackState().getState());
        assertEquals("De podcasts konden niet geladen worden.", controller.getPlaybackState().getErrorMessage());
        // Also checks the manifest metadata that points the car application key at the automotive
        // descriptor.
        assertEquals(com.selbetra.mediafin.R.xml.automotive_app_desc, app.getPackageManager().getApplicationInfo(
                app.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("com.google.android.gms.car.application"));
    }

    @Test
    public void playFromMediaIdPlaysRecordsTheTrackAndAnswersDuration() {
        service = MediaHarness.startService();
        MediaControllerCompat controller = new MediaControllerCompat(app, service.getSessionToken());
        Bundle extras = new Bundle();
        // The album extra names the playlist holding the clip, and the metadata echoes it back.
        extras.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "pl-de7");
        controller.getTransportControls().playFromMediaId("de7-0430", extras);
        await(() -> controller.getPlaybackState() != null
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        MediaMetadataCompat metadata = controller.getMetadata();
        assertEquals("de7-0430", metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        assertEquals("pl-de7", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        // 600,000 ms comes from the media info provider MediaHarness installs for every source.
        assertEquals(600_000, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        // Playing records the clip in the played-tracks store.
        assertEquals(List.of("de7-0430"), new PlayedStateManager(app).getPlayedTracks());

        // -1 marks no answer yet; the receiver posts to the main looper, which await idles.
        long[] duration = {-1};
        controller.sendCommand("GET_DURATION", null, new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                duration[0] = data.getLong("duration");
            }
        });
        await(() -> duration[0] != -1);
        assertEquals(600_000, duration[0]);
    }

    @Test
    public void appEnqueuesTheDailyRefreshWorker() throws Exception {
        // No service is started: the application alone enqueues exactly one unique work item under
        // this name.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("MusicServiceWorker").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void workerThreadGetsAConnectionThatConnects() throws Exception {
        MediaHarness.startService();
        // Clears the singleton so getInstance must build a new connection on the thread below
        // instead of returning one made earlier.
        java.lang.reflect.Field instance = MusicServiceConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // the daily worker asks for the connection on one of WorkManager's threads, which have no looper
        MusicServiceConnection[] connection = {null};
        // A plain Thread has no Looper, like WorkManager's threads; the connection made there must
        // still reach isConnected.
        new Thread(() -> connection[0] = MusicServiceConnection.Companion.getInstance(app,
                new ComponentName(app, MusicService.class))).start();
        await(() -> connection[0] != null && connection[0].getMediaBrowser().isConnected());
    }

    @Test
    public void albumArtUriOpensTheImage() throws Exception {
        // mapUri turns the server's image URL into a content URI served by the provider.
        Uri uri = AlbumArtContentProvider.Companion.mapUri(Uri.parse(server.url() + "files/de7.png"));
        assertEquals("content", uri.getScheme());
        // read through the descriptor, left open: closing one needs JDK internals Robolectric can't reach
        ParcelFileDescriptor pfd = app.getContentResolver().openFileDescriptor(uri, "r");
        // The bytes read must equal the stub file stubs/data/api/files/de7.png.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/api/files/de7.png")),
                new FileInputStream(pfd.getFileDescriptor()).readAllBytes());
    }
}
