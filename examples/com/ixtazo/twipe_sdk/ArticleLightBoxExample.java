/*
 * Plays the reader library's host app in Robolectric on a screen at least 600dp wide. It sets a
 * reader configuration with read-aloud on and red as the main colour, and registers an analytics
 * listener that prints each event. It then writes one publication straight into the reader's
 * SQLite tables and hosts a ReaderRootFragment in an activity to open the article lightbox. Each
 * user step (opening, swiping, tapping read and tapping close) is followed by printing what the
 * lightbox layout shows, so the listener's lines and the screen lines together trace the flow.
 */
package com.ixtazo.twipe_sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.fragment.app.FragmentActivity;

import com.ixtazo.twipe_sdk.databinding.ArticleDialogLayoutBinding;
import com.ixtazo.twipe_sdk.exposed.ReplicaReaderConfiguration;
import com.ixtazo.twipe_sdk.exposed.ReplicaReaderConfigurator;
import com.ixtazo.twipe_sdk.exposed.ReplicaReaderStyle;
import com.ixtazo.twipe_sdk.exposed.listener.ReaderAnalyticsListener;
import com.ixtazo.twipe_sdk.exposed.model.analytics.ArticleViewEvent;
import com.ixtazo.twipe_sdk.exposed.ui.root.ReaderRootFragment;
import com.ixtazo.twipe_sdk.internal.analytics.ReaderAnalyticsManager;
import com.ixtazo.twipe_sdk.internal.ui.lightbox.root.ArticleLightBoxFragmentArguments;
import com.ixtazo.twipe_sdk.old.data.database.TWDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The reader library's caller: fills a publication (as the download flow would), opens the
 * article lightbox on a tablet, swipes, reads aloud and closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "sw600dp")
public class ArticleLightBoxExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The configurator is a process-wide singleton; setting it first means anything built
        // below that reads it sees read-aloud on, subtitle not spoken first, and red as the main
        // colour.
        ReplicaReaderConfigurator.getInstance().setReplicaReaderConfiguration(new ReplicaReaderConfiguration(true, false));
        ReplicaReaderConfigurator.getInstance().setReplicaReaderStyle(new ReplicaReaderStyle(Color.RED));
        ReaderAnalyticsManager.getInstance().setListener(new ReaderAnalyticsListener() {
            public void onAlbArticleOpened(int contentId, int pageId) { System.out.println("  listener: opened article " + contentId + " on page " + pageId); }
            public void onAlbArticleSwiped(int contentId, int pageId) { System.out.println("  listener: swiped to article " + contentId + " on page " + pageId); }
            public void onAlbClosed() { System.out.println("  listener: lightbox closed"); }
            public void onArticleView(ArticleViewEvent e) { System.out.println("  listener: article view '" + e.articleTitle + "' in " + e.publicationSection + ", " + e.editionName + " " + e.date); }
        });

        // Rows are inserted by position, so each value list must follow its table's column order
        // as TWDatabase creates it; try-with-resources closes the helper once the rows are in.
        try (TWDatabase database = new TWDatabase(app)) {
            SQLiteDatabase db = database.getWritableDatabase();
            db.execSQL("INSERT INTO publication VALUES (?, ?, ?, ?, ?, ?)", new Object[]{1, 1, "Morning edition", "2024-05-02", "DAILY", "newspaper"});
            db.execSQL("INSERT INTO publication_page VALUES (?, ?, ?, ?, ?)", new Object[]{10, 1, 1, "Markets", "p1"});
            db.execSQL("INSERT INTO publication_page VALUES (?, ?, ?, ?, ?)", new Object[]{11, 1, 2, "Sport", "p2"});
            // These rows link page row 10 to item 500 and page row 11 to item 501, matching the
            // ids passed to ArticleLightBoxFragmentArguments below.
            db.execSQL("INSERT INTO publication_page_content VALUES (?, ?, ?)", new Object[]{10, 500, 1});
            db.execSQL("INSERT INTO publication_page_content VALUES (?, ?, ?)", new Object[]{11, 501, 1});
            db.execSQL("INSERT INTO content_item VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{500, "text/html", "Rates hold", "Central bank waits", "<p>No change.</p>", "<p>The bank kept rates.</p>", "a-500"});
            db.execSQL("INSERT INTO content_item VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{501, "text/html", "Late goal", "Home side wins", "<p>A 2-1 win.</p>", "<p>In the last minute...</p><p class=\"caption\">Photo: the goal</p>", "a-501"});
            // Item 600 carries only a type; the content_item_extra row below refers to it together
            // with item 501 and page 11.
            db.execSQL("INSERT INTO content_item VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{600, "video/url", null, null, null, null, null});
            db.execSQL("INSERT INTO content_item_extra VALUES (?, ?, ?, ?)", new Object[]{501, 11, 600, 1});
        }

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ReaderRootFragment root = new ReaderRootFragment();
        // commitNow attaches the root at once, so its child fragment manager is ready before the
        // lightbox is opened.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, root).commitNow();
        System.out.println("open the lightbox on article 500");
        root.openArticleLightBox(new ArticleLightBoxFragmentArguments(1, 10, 500));
        // The main looper is paused under Robolectric, so idling it runs the posted work that
        // shows the lightbox before its view is looked up by the lightbox tag.
        shadowOf(Looper.getMainLooper()).idle();
        ArticleDialogLayoutBinding screen = ArticleDialogLayoutBinding.bind(root.getChildFragmentManager().findFragmentByTag("lightbox").requireView());
        printScreen(screen);

        System.out.println("swipe to the next article");
        // Index 1 is the second article, because the pager index starts at zero.
        screen.viewPager.setCurrentItem(1);
        printScreen(screen);

        System.out.println("read aloud");
        screen.buttonRead.performClick();
        // The shadow records every utterance given to the most recently created TextToSpeech, so
        // this lists what the read button spoke.
        for (String line : shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList()) {
            System.out.println("  spoken: " + line);
        }

        System.out.println("close");
        screen.buttonClose.performClick();
        // Idling again lets the close take effect before checking whether the lightbox fragment is
        // still attached.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  lightbox still open: " + (root.getChildFragmentManager().findFragmentByTag("lightbox") != null));
    }

    /**
     * Shows the position one-based, so current item 1 with 2 items prints as article 2 of 2; the
     * enrichment count is printed only when its view is visible, otherwise none.
     */
    private static void printScreen(ArticleDialogLayoutBinding screen) {
        System.out.println("  screen: article " + (screen.viewPager.getCurrentItem() + 1) + " of " + screen.viewPager.getAdapter().getCount()
                + ", title bar '" + screen.txtCategory.getText() + "', enrichments "
                + (screen.txtNumberEnrichments.getVisibility() == android.view.View.VISIBLE ? screen.txtNumberEnrichments.getText() : "none")
                + ", back " + (screen.buttonBack.isEnabled() ? "on" : "off") + ", forward " + (screen.buttonForward.isEnabled() ? "on" : "off"));
    }
}
