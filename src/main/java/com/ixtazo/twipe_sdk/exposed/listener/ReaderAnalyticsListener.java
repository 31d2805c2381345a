package com.ixtazo.twipe_sdk.exposed.listener;

import com.ixtazo.twipe_sdk.exposed.model.analytics.ArticleViewEvent;

/**
 * Receives the reader's analytics events; the library's caller registers it with
 * ReaderAnalyticsManager and sends the events on to its analytics service.
 */
public interface ReaderAnalyticsListener {

    /** The article lightbox opened on this article. */
    void onAlbArticleOpened(int contentId, int publicationPageId);

    /** The reader swiped to this article in the lightbox. */
    void onAlbArticleSwiped(int contentId, int publicationPageId);

    /** The article lightbox closed. */
    void onAlbClosed();

    /** An article was shown. */
    void onArticleView(ArticleViewEvent event);
}
