/*
 * Plays the JavaScript side of a React Native app against MusicServiceModule under Robolectric,
 * with a stub API server and a started media service behind it. The module is created through its
 * package with a ReactApplicationContext whose event emitter prints every event and counts
 * children-loaded ones. The test then connects, subscribes, refreshes, plays and queries the
 * player, waiting on counters and states between steps because the module answers asynchronously.
 * Last, the morning podcast widget and the recent news widget factory are run as a launcher would
 * run them.
 */
package com.selbetra.mediafin;

import static com.selbetra.mediafin.media.MediaHarness.await;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.selbetra.mediafin.media.MediaHarness;
import com.selbetra.mediafin.modules.musicServiceModule.MusicServiceModule;
import com.selbetra.mediafin.modules.musicServiceModule.MusicServicePackage;
import com.selbetra.mediafin.stub.ApiServer;
import com.selbetra.mediafin.stub.MediaSessionServiceShadow;
import com.selbetra.mediafin.widgets.MorningPodcastWidget;
import com.selbetra.mediafin.widgets.RecentNewsWidgetService;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The app with React Native's JS part played: browse, play and now-playing through the bridge module, then the widgets. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionServiceShadow.class, MediaSessionServiceShadow.Controller.class})
public class AppExample {
    // Static so the promise and emitter lambdas can update them; settled is reset before each
    // call, while childrenLoaded only grows.
    static boolean settled;
    static int childrenLoaded;

    /** Calls a bridge method as JS would and prints what its promise resolves with. */
    static void call(String name, Consumer<PromiseImpl> method) {
        shadowOf(Looper.getMainLooper()).idle(); // what earlier calls sent has arrived, as it would have in JS
        settled = false;
        // Only the resolve callback is given; it prints the first resolved value and marks the
        // call settled, which await polls for.
        method.accept(new PromiseImpl(args -> {
            System.out.println(name + " -> " + args[0]);
            settled = true;
        }, null));
        await(() -> settled);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void run() throws Exception {
        ApiServer server = MediaHarness.startServer();
        System.out.println("stub API server at " + server.url());
        MediaHarness.startService(); // the system's part: the service the module binds to

        ReactApplicationContext js = new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            @SuppressWarnings("unchecked")
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                // Every requested JS module type gets this same emitter lambda; payloads longer
                // than 300 characters are cut to 300 and end with an ellipsis.
                return (T) (DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> {
                    String text = String.valueOf(data);
                    System.out.println("event " + name + ": " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
                    if (name.equals("children-loaded")) childrenLoaded++;
                };
            }
        };
        MusicServiceModule module = (MusicServiceModule) new MusicServicePackage().createNativeModules(js).get(0);
        System.out.println("module " + module.getName());

        call("init", module::init);
        // The connection may finish after init's promise settles, so the test waits for it before
        // subscribing.
        await(() -> module.getMusicServiceConnection().getMediaBrowser().isConnected());
        module.subscribe("__FREE_PLAYLISTS_ROOT__");
        // Each children-loaded event bumps the counter, so 1 and then 2 mark the first load and
        // the reload after refresh.
        await(() -> childrenLoaded == 1);
        module.refresh("__FREE_PLAYLISTS_ROOT__"); // reloads the catalogs; the subscription gets them again
        await(() -> childrenLoaded == 2);
        module.playFromMediaId("de7-0503", "pl-de7");
        // Waits until the playback state value reaches 3 before asking what is playing.
        await(() -> module.getMusicServiceConnection().getPlaybackState().getValue().getState() == 3);
        call("getNowPlaying", module::getNowPlaying);
        call("getCurrentPosition", module::getCurrentPosition);
        call("getDuration", module::getDuration);
        call("seekTo(120)", p -> module.seekTo(120, p));
        call("setRate(1.5)", p -> module.setRate("1.5", p));
        call("getCurrentPosition", module::getCurrentPosition);
        call("getRate", module::getRate);
        call("getPlayedTracks", module::getPlayedTracks);

        // the home-screen widgets, as the launcher shows them
        Context app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int morning = widgets.createWidget(MorningPodcastWidget.class, R.layout.morning_podcast_widget);
        // The clip text can arrive after the widget is created, so the test waits until it is
        // non-empty before reading it.
        await(() -> !text(widgets.getViewFor(morning), R.id.valueClip).isEmpty());
        System.out.println("morning widget: " + text(widgets.getViewFor(morning), R.id.valuePlaylist)
                + " / " + text(widgets.getViewFor(morning), R.id.valueClip));
        RemoteViewsService.RemoteViewsFactory news = Robolectric.setupService(RecentNewsWidgetService.class)
                .onGetViewFactory(new Intent());
        // The factory fills its items in onDataSetChanged, so getCount is meaningful only after
        // it; each RemoteViews is applied into a throwaway FrameLayout so its texts can be read.
        news.onDataSetChanged();
        for (int i = 0; i < news.getCount(); i++) {
            View item = news.getViewAt(i).apply(app, new FrameLayout(app));
            System.out.println("recent news widget: " + text(item, R.id.timestamp) + " " + text(item, R.id.articleTitle));
        }
        server.stop();
    }
}
