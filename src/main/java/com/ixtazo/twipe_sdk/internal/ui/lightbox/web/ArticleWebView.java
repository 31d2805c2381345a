/*
 * Renders one article in a web view. loadArticle reads the article text from the database by
 * content id, wraps it in an HTML page with the selected font size and a click script, and loads
 * it. Every navigation the page attempts is intercepted. An image tap arrives as a special scheme
 * and goes to the listener's image callback, and any other URL goes to its new-web-view callback.
 * As a result, this view only ever shows the generated page.
 */
package com.ixtazo.twipe_sdk.internal.ui.lightbox.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtazo.twipe_sdk.internal.ui.image.root.ImageViewerFragmentArguments;
import com.ixtazo.twipe_sdk.internal.ui.web.ArticleWebViewArguments;
import com.ixtazo.twipe_sdk.old.api.helper.ContentHelper;
import com.ixtazo.twipe_sdk.old.data.database.model.ContentItem;
import com.ixtazo.twipe_sdk.old.utils.FontSizeManager;

/**
 * Shows an article's HTML at the selected font size. A tapped link or image goes to the
 * listener instead of loading here.
 */
@SuppressLint({"ViewConstructor", "SetJavaScriptEnabled"})
public class ArticleWebView extends WebView {

    public interface ArticleWebViewListener {
        void onArticleWebViewOpenNewWebView(ArticleWebViewArguments webViewArguments);

        void onArticleWebViewImageClicked(ImageViewerFragmentArguments arguments);
    }

    /** A tapped image navigates to this scheme followed by its encoded address. */
    private static final String IMAGE_SCHEME = "twipe-image:";

    // Listens for every click in the document. On an image, it cancels the default action and
    // navigates to the image scheme followed by the URL-encoded src, which
    // shouldOverrideUrlLoading turns into an image event. Encoding keeps the src's own characters
    // out of the scheme prefix, and Uri.decode restores them.
    private static final String IMAGE_TAP_SCRIPT = "<script>document.addEventListener('click', function (e) {"
            + " if (e.target.tagName == 'IMG') { e.preventDefault();"
            + " location.href = '" + IMAGE_SCHEME + "' + encodeURIComponent(e.target.src); } });</script>";

    private final int mContentId;

    public ArticleWebView(Context context, int contentId, ArticleWebViewListener listener) {
        super(context);
        mContentId = contentId;
        // IMAGE_TAP_SCRIPT needs JavaScript to run; without it, image taps would not be reported.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            // The string form serves every API level: the request form hands its URL to it
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // For example, an image with src x/a b.jpg navigates to twipe-image:x%2Fa%20b.jpg.
                // Cutting off the prefix and decoding gives back x/a b.jpg.
                if (url.startsWith(IMAGE_SCHEME)) {
                    listener.onArticleWebViewImageClicked(
                            new ImageViewerFragmentArguments(Uri.decode(url.substring(IMAGE_SCHEME.length()))));
                } else {
                    listener.onArticleWebViewOpenNewWebView(new ArticleWebViewArguments(url));
                }
                // Returning true stops the web view from loading the URL itself, in both branches.
                return true;
            }
        });
        // The client is installed before the first load, so the page's navigations are intercepted
        // from the start.
        loadArticle();
    }

    /**
     * (Re)loads the article at the selected font size.
     */
    public void loadArticle() {
        Context context = getContext();
        ContentItem item = ContentHelper.getTextContentItem(mContentId, context);
        // The selected index picks one entry of the size table. For example, index 2 in a table of
        // 12, 14 and 16 gives 16px.
        int fontSize = FontSizeManager.getSizeValues(context)[FontSizeManager.getSelectedFontIndex(context)];
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<style>body { font-size: " + fontSize + "px; } img { max-width: 100%; }</style></head><body>"
                + "<h1>" + text(item.getTitle()) + "</h1><h2>" + text(item.getSubTitle()) + "</h2>"
                + "<p><b>" + text(item.getIntroText()) + "</b></p>" + text(item.getHtmlText())
                + IMAGE_TAP_SCRIPT + "</body></html>";
        // With a null base URL, the page has no address for relative links or image paths in the
        // article to resolve against.
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private static String text(String html) {
        // Maps null to an empty string, so the concatenation above never shows the word null for a
        // missing field.
        return html == null ? "" : html;
    }
}
