package com.ixtazo.twipe_sdk.old.data.database.model;

/**
 * An article placed on a page. The same article can be placed on several pages; it is one
 * article, so equality goes by content id alone.
 */
public final class PublicationPageContent {

    private final int mPublicationPageID;
    private final int mContentID;

    public PublicationPageContent(int publicationPageID, int contentID) {
        mPublicationPageID = publicationPageID;
        mContentID = contentID;
    }

    public int getPublicationPageID() {
        return mPublicationPageID;
    }

    public int getContentID() {
        return mContentID;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PublicationPageContent && ((PublicationPageContent) other).mContentID == mContentID;
    }

    @Override
    public int hashCode() {
        return mContentID;
    }
}
