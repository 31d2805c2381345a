/*
 * Forwards reader analytics to one process-wide listener. The single instance holds whatever
 * listener setListener gave it. Each track method passes either the article's content and page ids
 * or the event object to that listener, and does nothing while no listener is set.
 */
package com.ixtazo.twipe_sdk.internal.analytics;

import com.ixtazo.twipe_sdk.exposed.listener.ReaderAnalyticsListener;
import com.ixtazo.twipe_sdk.exposed.model.analytics.ArticleViewEvent;
import com.ixtazo.twipe_sdk.old.data.database.model.PublicationPageContent;

/**
 * Hands the reader's analytics events to the listener the library's caller registered; without
 * one, events are dropped.
 */
public final class ReaderAnalyticsManager {

    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final ReaderAnalyticsManager INSTANCE = new ReaderAnalyticsManager();

    /**
     * Each setListener call replaces this. While it is null (at the start, or when set to null),
     * every track method is a no-op.
     */
    private ReaderAnalyticsListener mListener;

    private ReaderAnalyticsManager() {
    }

    public static ReaderAnalyticsManager getInstance() {
        return INSTANCE;
    }

    public void setListener(ReaderAnalyticsListener listener) {
        mListener = listener;
    }

    public void trackOpenedAlbArticle(PublicationPageContent article) {
        if (mListener != null) {
            // Only the two ids reach the listener, not the article object. The article must be
            // non-null for them to be read.
            mListener.onAlbArticleOpened(article.getContentID(), article.getPublicationPageID());
        }
    }

    public void trackSwipedToAlbArticle(PublicationPageContent article) {
        if (mListener != null) {
            mListener.onAlbArticleSwiped(article.getContentID(), article.getPublicationPageID());
        }
    }

    public void trackClosedAlbArticle() {
        if (mListener != null) {
            mListener.onAlbClosed();
        }
    }

    public void trackReplicaArticleViewEvents(ArticleViewEvent event) {
        if (mListener != null) {
            mListener.onArticleView(event);
        }
    }
}
