package com.selbetra.mediafin.modules.musicServiceModule;

import static com.selbetra.mediafin.media.MediaHarness.await;
import static org.junit.Assert.*;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selbetra.mediafin.media.MediaHarness;
import com.selbetra.mediafin.media.MusicServiceConnection;
import com.selbetra.mediafin.stub.ApiServer;
import com.selbetra.mediafin.stub.MediaSessionServiceShadow;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionServiceShadow.class, MediaSessionServiceShadow.Controller.class})
public class MusicServiceModuleTest {
    ApiServer server;
    MusicServiceModule module;
    /** Events emitted to JS, as [name, data]. */
    final List<Object[]> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = MediaHarness.startServer();
        MediaHarness.startService();
        // the connection is the app's singleton: a new one for each test's service
        java.lang.reflect.Field instance = MusicServiceConnection.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ReactApplicationContext js = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                return (T) (DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> events.add(new Object[] {name, data});
            }
        };
        module = (MusicServiceModule) new MusicServicePackage().createNativeModules(js).get(0);
        assertNotNull(call(module::init));
        await(() -> module.musicServiceConnection.getMediaBrowser().isConnected());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Calls a promise method as JS does and waits for its value (INIT's null comes back as ""). */
    private Object call(java.util.function.Consumer<PromiseImpl> method) {
        Object[] result = {null};
        method.accept(new PromiseImpl(args -> result[0] = args.length > 0 && args[0] != null ? args[0] : "", null));
        await(() -> result[0] != null);
        return result[0];
    }

    private Object event(String name) {
        await(() -> events.stream().anyMatch(e -> e[0].equals(name)));
        return events.stream().filter(e -> e[0].equals(name)).reduce((a, b) -> b).get()[1];
    }

    private void awaitState(int state) {
        await(() -> events.stream().anyMatch(e -> e[0].equals("playback-state") && e[1].equals(state)));
        events.clear();
    }

    @Test
    public void subscribeEmitsTheChildrenJson() {
        module.subscribe("__RECENT__");
        JsonObject loaded = new Gson().fromJson((String) event("children-loaded"), JsonObject.class);
        assertEquals("__RECENT__", loaded.get("parentId").getAsString());
        assertEquals(10, loaded.getAsJsonArray("children").size());
        Map<?, ?> sponsored = new Gson().fromJson(loaded.getAsJsonArray("children").get(3).getAsString(), Map.class);
        assertEquals("sp-bank-0502", sponsored.get("mediaId"));
        assertEquals("Beleggen met Bank Noord", sponsored.get("subtitle"));
        assertEquals("Beleggen in obligaties.", sponsored.get("description"));
        assertEquals(true, sponsored.get("sponsored"));
        assertEquals(600.0, sponsored.get("duration"));
    }

    @Test
    public void playFromMediaIdStartsThenTogglesAndNowPlayingIsJson() {
        assertEquals("", call(module::getNowPlaying));
        module.playFromMediaId("sp-bank-0502", null);
        awaitState(3);
        Map<?, ?> now = new Gson().fromJson((String) call(module::getNowPlaying), Map.class);
        assertEquals("sp-bank-0502", now.get("mediaId"));
        assertEquals("Beleggen met Bank Noord", now.get("subtitle"));
        assertEquals(600.0, now.get("duration"));
        assertEquals(600.0, call(module::getDuration));
        assertEquals("[sp-bank-0502]", call(module::getPlayedTracks));

        module.playFromMediaId("sp-bank-0502", null);
        awaitState(2);
        module.playFromMediaId("sp-bank-0502", null);
        awaitState(3);
        module.stop();
        awaitState(1);
        module.play();
        awaitState(3);
        assertEquals("95000", call(promise -> module.seekTo(95.7, promise)));
        awaitState(3);
        assertEquals("95.0", call(module::getCurrentPosition));
        module.playFromMediaId("de7-0503", "pl-de7");
        awaitState(3);
        assertTrue(((String) call(module::getNowPlaying)).contains("\"mediaId\":\"de7-0503\""));
    }

    @Test
    public void fetchMorningPodcastDataEmitsTheMorningClip() {
        module.fetchMorningPodcastData();
        Map<?, ?> clip = new Gson().fromJson((String) event("morning-podcast-data"), Map.class);
        assertEquals("de7-0503", clip.get("mediaId"));
        assertEquals("De 7 - het ochtendnieuws", clip.get("subtitle"));
        assertEquals(600.0, clip.get("duration"));
        assertEquals("2024-05-03T05:00:00Z", clip.get("publishedAt"));
        assertEquals("https://www.publisher.example/podcast/de7-0503", clip.get("shareUrl"));
        assertEquals("<p>De 7 van vrijdag 3 mei.</p>", clip.get("descriptionHtml"));
    }
}
