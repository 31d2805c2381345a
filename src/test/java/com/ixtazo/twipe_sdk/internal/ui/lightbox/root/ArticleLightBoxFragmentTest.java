/*
 * Robolectric tests for the article lightbox opened over a ReaderRootFragment. Before each test,
 * setUp fills the reader database with one publication, two pages, three articles and their
 * enrichments, and sets login, preferences and configuration. It also records analytics callbacks
 * as strings. open builds a host activity, attaches a fresh root, asks it for the lightbox and
 * binds the fragment tagged lightbox. The tests then drive the pager and buttons and check views,
 * broadcasts, spoken text and events.
 */
package com.ixtazo.twipe_sdk.internal.ui.lightbox.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.ixtazo.twipe_sdk.R;
import com.ixtazo.twipe_sdk.databinding.ArticleDialogLayoutBinding;
import com.ixtazo.twipe_sdk.exposed.ReplicaReaderConfiguration;
import com.ixtazo.twipe_sdk.exposed.ReplicaReaderConfigurator;
import com.ixtazo.twipe_sdk.exposed.listener.ReaderAnalyticsListener;
import com.ixtazo.twipe_sdk.exposed.model.analytics.ArticleViewEvent;
import com.ixtazo.twipe_sdk.exposed.ui.root.ReaderRootFragment;
import com.ixtazo.twipe_sdk.internal.analytics.ReaderAnalyticsManager;
import com.ixtazo.twipe_sdk.old.api.helper.TWLoginHelper;
import com.ixtazo.twipe_sdk.old.data.database.TWDatabase;
import com.ixtazo.twipe_sdk.old.data.preferences.helper.TWPreferencesHelper;
import com.ixtazo.twipe_sdk.old.ui.reader.TWHybridReaderFragment;
import com.ixtazo.twipe_sdk.old.utils.FontSizeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArticleLightBoxFragmentTest {

    /**
     * 500 words with a space after each, trimmed: 2499 characters, over the 2000-character chunk
     * used when reading aloud. Index 1999 is a space (1999 mod 5 = 4), so the read-aloud test's
     * chunks are characters 0 to 1998 and the 499 from 2000 on.
     */
    private static final String LONG_PARAGRAPH = "word ".repeat(500).trim();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Analytics callbacks in the order they arrive, each flattened to one string.
     */
    private final List<String> events = new ArrayList<>();
    private ReaderRootFragment root;

    @Before
    public void setUp() {
        TWPreferencesHelper.init(app);
        TWPreferencesHelper.setDownloadToken("region-1");
        TWLoginHelper.setSubscriptionReference(app, "sub-9");
        // The read-aloud test sets the second flag to true and then expects the subtitle to be
        // spoken first.
        ReplicaReaderConfigurator.getInstance().setReplicaReaderConfiguration(new ReplicaReaderConfiguration(true, false));
        ReaderAnalyticsManager.getInstance().setListener(new ReaderAnalyticsListener() {
            public void onAlbArticleOpened(int contentId, int pageId) { events.add("opened " + contentId + " " + pageId); }
            public void onAlbArticleSwiped(int contentId, int pageId) { events.add("swiped " + contentId + " " + pageId); }
            public void onAlbClosed() { events.add("closed"); }
            public void onArticleView(ArticleViewEvent e) {
                // Fields are joined with '|', so one string compares every field of the view
                // event.
                events.add(String.join("|", "view", e.date, e.editionName, e.regionToken, e.publicationTitleFormat,
                        e.publicationType, e.subscriptionReference, e.pageReference, e.articleTitle,
                        e.articleReference, e.publicationSection));
            }
        });
        // Article 101 is on both pages; 100 has two image enrichments, 101 an image and a video, 102 none
        insert("publication", 7, 1, "Morning", "2024-05-02", "DAILY", "newspaper");
        // Article 100 is only on page 70, 101 on both pages and 102 only on page 71. The pager
        // lists each article once, so page 70 opens on 100, 101 and 102.
        insert("publication_page", 70, 7, 1, "Sport", "page-1");
        insert("publication_page", 71, 7, 2, "Economy", "page-2");
        insert("publication_page_content", 70, 100, 1);
        insert("publication_page_content", 70, 101, 2);
        insert("publication_page_content", 71, 101, 1);
        insert("publication_page_content", 71, 102, 2);
        // The bold title shows up as plain 'Goal' in the view event, and the empty intro is
        // skipped when reading aloud.
        insert("content_item", 100, "text/html", "<b>Goal</b>", "Late win", "",
                "<p>First.</p><div class=\"credit\"><div>Photo</div> Agency</div><p>" + LONG_PARAGRAPH + "</p>", "ref-100");
        insert("content_item", 101, "text/html", "Rates", null, "Intro", "<p>Body</p>", "ref-101");
        // The escaped ampersand reaches analytics decoded, as 'Markets & more'.
        insert("content_item", 102, "text/html", "Markets &amp; more", null, null, "<p>Up</p>", "ref-102");
        insert("content_item", 200, "image/url", null, null, null, null, null);
        insert("content_item", 201, "ContentItemImageEnrichment", null, null, null, null, null);
        insert("content_item", 202, "video/url", null, null, null, null, null);
        // 100 has two image enrichments, giving the image icon with count 2. 101 has an image and
        // a video, giving the plus icon with count 2.
        insert("content_item_extra", 100, 70, 200, 1);
        insert("content_item_extra", 100, 70, 201, 2);
        insert("content_item_extra", 101, 70, 200, 1);
        insert("content_item_extra", 101, 70, 202, 2);
    }

    private void insert(String table, Object... values) {
        // One placeholder per value, so three values give '?,?,?'. Values must match the table's
        // columns in order.
        String marks = String.join(",", java.util.Collections.nCopies(values.length, "?"));
        // try-with-resources closes the database after each insert.
        try (TWDatabase database = new TWDatabase(app)) {
            database.getWritableDatabase().execSQL("INSERT INTO " + table + " VALUES (" + marks + ")", values);
        }
    }

    /** A host whose resources turn on the setting to show only the current page's articles. */
    public static class CurrentPageOnlyActivity extends FragmentActivity {
        private Resources resources;

        @Override
        public Resources getResources() {
            // The wrapper is built once and reused for later calls.
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // Reports true for the current-page setting and defers every other id to
                        // the real resources.
                        return id == R.bool.tw_show_articles_for_current_page_only || super.getBoolean(id);
                    }
                };
            }
            return resources;
        }
    }

    private ArticleDialogLayoutBinding open(int contentId) {
        // Opens the given article from page 70 of publication 7, in a host without the
        // current-page setting.
        return open(FragmentActivity.class, 70, contentId);
    }

    private ArticleDialogLayoutBinding open(Class<? extends FragmentActivity> host, int pageId, int contentId) {
        FragmentActivity activity = Robolectric.buildActivity(host).setup().get();
        root = new ReaderRootFragment();
        // commitNow attaches the root at once, so it can add the lightbox in the next call.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, root).commitNow();
        root.openArticleLightBox(new ArticleLightBoxFragmentArguments(7, pageId, contentId));
        // The lightbox is added through posted main-thread work, so the looper runs before its
        // view is looked up.
        idle();
        return ArticleDialogLayoutBinding.bind(root.getChildFragmentManager().findFragmentByTag("lightbox").requireView());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int backgroundColor(View view) {
        // Button icons are GradientDrawables, so their colour tells which icon is shown.
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    private int drawableColor(int drawable) {
        return ((GradientDrawable) app.getDrawable(drawable)).getColor().getDefaultColor();
    }

    @Test
    public void pagerHoldsEachArticleOnceOpensOnRequestedAndClampsAtEnds() {
        ArticleDialogLayoutBinding b = open(101);
        assertEquals(3, b.viewPager.getAdapter().getCount());
        // Article 101 is the second of 100, 101 and 102, hence index 1.
        assertEquals(1, b.viewPager.getCurrentItem());
        // The category line is hidden here but shown in the sw600dp test.
        assertEquals(View.GONE, b.txtCategory.getVisibility()); // a phone

        b.buttonBack.performClick();
        // The second click at index 0 changes nothing; the button is disabled and dimmed to half
        // alpha.
        b.buttonBack.performClick();
        assertEquals(0, b.viewPager.getCurrentItem());
        assertFalse(b.buttonBack.isEnabled());
        assertEquals(0.5f, b.buttonBack.getAlpha(), 0f);
        assertEquals(1f, b.buttonForward.getAlpha(), 0f);

        b.buttonForward.performClick();
        b.buttonForward.performClick();
        // Three clicks from index 0 stop at the last item, 2; the extra click does nothing.
        b.buttonForward.performClick();
        assertEquals(2, b.viewPager.getCurrentItem());
        assertFalse(b.buttonForward.isEnabled());
        assertEquals(0.5f, b.buttonForward.getAlpha(), 0f);
        assertTrue(b.buttonBack.isEnabled());
        assertEquals(1f, b.buttonBack.getAlpha(), 0f);

        // with the current-page setting, only the articles of the reader's page
        b = open(CurrentPageOnlyActivity.class, 71, 101);
        assertEquals(2, b.viewPager.getAdapter().getCount());
        // Page 71 holds 101 and 102 only, so 101 is now the first item.
        assertEquals(0, b.viewPager.getCurrentItem());
    }

    @Test
    public void sideAreaClosePopsTheLightbox() {
        ArticleDialogLayoutBinding b = open(100);
        // Set first, so the test can see that closing clears it.
        TWHybridReaderFragment.mPageChangedInBackground = true;
        b.cliclableLeft.performClick();
        idle();
        assertNull(root.getChildFragmentManager().findFragmentByTag("lightbox"));
        assertFalse(TWHybridReaderFragment.mPageChangedInBackground);
        // Closing also shuts down the text-to-speech engine and reports 'closed' last.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        assertEquals("closed", events.get(events.size() - 1));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void categoryTitleHighlightsTheCategory() {
        ArticleDialogLayoutBinding b = open(100);
        assertEquals(View.VISIBLE, b.txtCategory.getVisibility());
        Spanned title = (Spanned) b.txtCategory.getText();
        assertEquals("SECTION: SPORT", title.toString());
        ForegroundColorSpan span = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        // 'SECTION: ' is 9 characters, so the colour span covers 9 to 14, exactly 'SPORT', the
        // upper-cased section of page 70.
        assertEquals(9, title.getSpanStart(span));
        assertEquals(14, title.getSpanEnd(span));
        assertEquals(app.getColor(R.color.alb_category_color), span.getForegroundColor());
    }

    @Test
    public void enrichmentButtonShowsCountAndIconByTypeAndHidesWithoutEnrichments() {
        ArticleDialogLayoutBinding b = open(100);
        assertEquals(View.VISIBLE, b.btnEnrichment.getVisibility());
        assertEquals("2", b.txtNumberEnrichments.getText().toString());
        assertEquals(drawableColor(R.drawable.enrichment_image), backgroundColor(b.btnEnrichment));

        // Article 101 mixes image and video, so the count stays 2 and the icon becomes the plus.
        b.buttonForward.performClick();
        assertEquals("2", b.txtNumberEnrichments.getText().toString());
        assertEquals(drawableColor(R.drawable.enrichment_plus), backgroundColor(b.btnEnrichment));

        b.buttonForward.performClick();
        // Article 102 has no enrichments, so both the button and its count are hidden.
        assertEquals(View.GONE, b.btnEnrichment.getVisibility());
        assertEquals(View.GONE, b.txtNumberEnrichments.getVisibility());
    }

    @Test
    public void fontButtonCyclesAndWrapsAndReloadsArticles() {
        ArticleDialogLayoutBinding b = open(100);
        b.buttonFontChange.performClick();
        // Index 1 gives the 19px size in the reloaded article HTML.
        assertEquals(1, FontSizeManager.getSelectedFontIndex(app));
        WebView page = (WebView) b.viewPager.getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("font-size: 19px"));

        b.buttonFontChange.performClick();
        b.buttonFontChange.performClick();
        // Two more clicks go from 1 to 2 and then wrap to 0.
        assertEquals(0, FontSizeManager.getSelectedFontIndex(app));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(FontSizeManager.ACTION_FONT_SIZE_CHANGED, last.getAction());
        // Each change is broadcast with the new index, so the last broadcast carries 0.
        assertEquals(0, last.getIntExtra(FontSizeManager.EXTRA_FONT_INDEX, -1));
    }

    @Test
    public void readAloudSpeaksSubtitleFirstWhenConfiguredThenIntroAndBodyChunks() {
        ReplicaReaderConfigurator.getInstance().setReplicaReaderConfiguration(new ReplicaReaderConfiguration(true, true));
        ArticleDialogLayoutBinding b = open(100);
        b.buttonRead.performClick();

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        // the empty intro is skipped, the credit left out, the long paragraph cut at 2000 characters
        String head = LONG_PARAGRAPH.substring(0, 1999);
        // Order: subtitle, then title without markup, then each paragraph. The credit block is
        // left out and the long paragraph is split into two chunks.
        assertEquals(Arrays.asList("Late win", "Goal", "First.", head, LONG_PARAGRAPH.substring(2000)), spoken);
        // While speaking, the read button shows the stop icon.
        assertEquals(drawableColor(R.drawable.ic_action_stop), ((GradientDrawable) b.buttonRead.getDrawable()).getColor().getDefaultColor());
    }

    @Test
    public void swipeBroadcastsPageIdAndSendsSwipeAndArticleView() {
        ArticleDialogLayoutBinding b = open(100);
        assertEquals("opened 100 70", events.get(0));
        // Opening reports the open event, then a view event built from the database rows and the
        // login and preference values from setUp.
        assertEquals("view|2024-05-02|Morning|region-1|DAILY|newspaper|sub-9|page-1|Goal|ref-100|Sport", events.get(1));
        events.clear();

        // Item 2 is article 102, which is only on page 71.
        b.viewPager.setCurrentItem(2);
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(TWHybridReaderFragment.ACTION_UPDATE_PAGE, update.getAction());
        // The reader is told to move to page 71; the page id travels as a long extra.
        assertEquals(71L, update.getLongExtra(TWHybridReaderFragment.EXTRA_PAGE_ID, -1));
        assertTrue(TWHybridReaderFragment.mPageChangedInBackground);
        assertEquals(Arrays.asList("swiped 102 71",
                "view|2024-05-02|Morning|region-1|DAILY|newspaper|sub-9|page-2|Markets & more|ref-102|Economy"), events);
    }

    @Test
    public void linkAndImageTapsOpenOverTheLightboxInTheReaderRoot() {
        WebView page = (WebView) open(100).viewPager.getChildAt(0);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Returning true keeps the link out of the article page; it opens in a WebView fragment
        // tagged imageviewer in the root.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://news.test/a"));
        idle();
        assertEquals("https://news.test/a", shadowOf((WebView) root.getChildFragmentManager()
                .findFragmentByTag("imageviewer").requireView()).getLastLoadedUrl());

        // The twipe-image scheme carries a URL-encoded image address, which the viewer loads
        // decoded.
        client.shouldOverrideUrlLoading(page, "twipe-image:https%3A%2F%2Fimg.test%2F1.jpg");
        idle();
        assertEquals("https://img.test/1.jpg", shadowOf((WebView) root.getChildFragmentManager()
                .findFragmentByTag("imageviewer").requireView()).getLastLoadedUrl());

        root.popFragment();
        root.popFragment();
        idle();
        // After two taps and two pops, no image viewer is left in the root.
        assertNull(root.getChildFragmentManager().findFragmentByTag("imageviewer"));
    }
}
