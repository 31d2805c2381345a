package com.selbetra.mediafin.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import com.selbetra.mediafin.MainActivity;
import com.selbetra.mediafin.R;
import com.selbetra.mediafin.data.api.ApiClientTest;
import com.selbetra.mediafin.media.MediaHarness;
import com.selbetra.mediafin.stub.ApiServer;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    ApiServer server;
    Context context;

    @Before
    public void setUp() throws Exception {
        server = ApiClientTest.startServer();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void morningWidgetShowsNewestDe7ClipAndOpensIt() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(MorningPodcastWidget.class, R.layout.morning_podcast_widget);
        // the update runs on its own thread; the tap intent is the last thing it sets
        MediaHarness.await(() -> widgets.getViewFor(id).findViewById(R.id.widgetRoot).hasOnClickListeners());
        View view = widgets.getViewFor(id);
        assertEquals("De 7 van vrijdag 3 mei", text(view, R.id.valueClip));
        assertEquals("De 7 - het ochtendnieuws", text(view, R.id.valuePlaylist));
        view.findViewById(R.id.widgetRoot).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("widget-deeplink://podcast?clipId=de7-0503", started.getDataString());
        assertEquals(MainActivity.class.getName(), context.getPackageManager().resolveActivity(started, 0).activityInfo.name);
    }

    @Test
    public void recentNewsKeepsFiveArticlesAndOldItemsWhenTheCallFails() throws Exception {
        ListRemoteViewsFactory factory = new ListRemoteViewsFactory(context, new Intent());
        factory.onDataSetChanged();
        assertEquals(5, factory.getCount());
        RemoteViews item = factory.getViewAt(4);
        View view = item.apply(context, new FrameLayout(context));
        assertEquals("Olieprijs daalt verder", text(view, R.id.articleTitle));
        assertEquals("19:55", text(view, R.id.timestamp));
        assertTrue(((ImageView) view.findViewById(R.id.articleImage)).getDrawable() instanceof BitmapDrawable);
        Intent fillIn = null;
        for (Object action : (List<?>) ReflectionHelpers.getField(item, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")) {
                fillIn = ReflectionHelpers.getField(ReflectionHelpers.getField(action, "mResponse"), "mFillIntent");
            }
        }
        assertEquals("widget-deeplink://recent-news?articleUrn=urn:article:305", fillIn.getDataString());
        assertEquals(MainActivity.class.getName(), context.getPackageManager().resolveActivity(fillIn, 0).activityInfo.name);

        ApiClientTest.storeUserToken(context, "user-token-revoked", false);
        factory.onDataSetChanged();
        assertTrue(server.requests.get(server.requests.size() - 1).endsWith(" 401"));
        assertEquals(5, factory.getCount());
        assertEquals("Beurs opent hoger na rentebesluit", text(factory.getViewAt(0).apply(context, new FrameLayout(context)), R.id.articleTitle));

        server.stop(); // offline
        factory.onDataSetChanged();
        assertEquals(5, factory.getCount());
    }
}
