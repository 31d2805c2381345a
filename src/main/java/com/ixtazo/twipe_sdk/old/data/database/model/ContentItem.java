/*
 * Immutable holder for one content item's type, HTML fields and external reference. It is filled
 * once through the constructor and read back only through getters. Nothing is checked or
 * converted, so null or empty strings pass through exactly as given.
 */
package com.ixtazo.twipe_sdk.old.data.database.model;

/**
 * A content item: an article's text, or an enrichment (image, video, link) of an article.
 * Title, subtitle, intro and text are HTML.
 */
public final class ContentItem {

    private final String mContentType;
    private final String mTitle;
    private final String mSubTitle;
    private final String mIntroText;
    private final String mHtmlText;
    /**
     * Kept as the raw string passed in; nothing here parses or resolves it.
     */
    private final String mExternalContentItemReference;

    /**
     * Arguments are stored by position, so callers must pass title, subtitle, intro and HTML text
     * in exactly this order. Swapping two strings still compiles.
     */
    public ContentItem(String contentType, String title, String subTitle, String introText, String htmlText,
                       String externalContentItemReference) {
        mContentType = contentType;
        mTitle = title;
        mSubTitle = subTitle;
        mIntroText = introText;
        mHtmlText = htmlText;
        mExternalContentItemReference = externalContentItemReference;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public String getIntroText() {
        return mIntroText;
    }

    public String getHtmlText() {
        return mHtmlText;
    }

    public String getExternalContentItemReference() {
        return mExternalContentItemReference;
    }
}
