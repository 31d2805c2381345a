/*
 * Immutable page record holding its ids, category, external reference and placed articles.
 * ContentPackageHelper returns these for one publication, ordered by page_number.
 */
package com.ixtazo.twipe_sdk.old.data.database.model;

import java.util.List;

/**
 * A page of a publication, with its category and the articles on it in page order.
 */
public final class PublicationPage {

    private final int mPublicationPageID;
    private final int mPublicationID;
    private final String mPageCategory;
    private final String mExternalPageReference;
    /**
     * The list passed to the constructor is kept and returned as the same object. A caller that
     * changes it changes what every holder of this page sees.
     */
    private final List<PublicationPageContent> mPagecontent;

    public PublicationPage(int publicationPageID, int publicationID, String pageCategory, String externalPageReference,
                           List<PublicationPageContent> pagecontent) {
        mPublicationPageID = publicationPageID;
        mPublicationID = publicationID;
        mPageCategory = pageCategory;
        mExternalPageReference = externalPageReference;
        mPagecontent = pagecontent;
    }

    public int getPublicationPageID() {
        return mPublicationPageID;
    }

    public int getPublicationID() {
        return mPublicationID;
    }

    public String getPageCategory() {
        return mPageCategory;
    }

    public String getExternalPageReference() {
        return mExternalPageReference;
    }

    public List<PublicationPageContent> getPagecontent() {
        return mPagecontent;
    }
}
