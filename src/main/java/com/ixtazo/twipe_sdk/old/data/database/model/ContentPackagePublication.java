/*
 * Immutable record of one publication row, as produced by the reader that ContentPackageHelper
 * passes to its query. Ids and strings are stored as given and returned unchanged by the getters.
 */
package com.ixtazo.twipe_sdk.old.data.database.model;

/**
 * A publication (an edition) of a content package.
 */
public final class ContentPackagePublication {

    private final int mPublicationID;
    /**
     * The same id that ContentPackageHelper.contentPackageForContentPackageId selects on.
     */
    private final int mContentPackageID;
    private final String mPublicationName;
    /**
     * Stored as a plain string; nothing here applies it to build a title.
     */
    private final String mPublicationTitleFormat;
    private final String mPublicationType;

    public ContentPackagePublication(int publicationID, int contentPackageID, String publicationName,
                                     String publicationTitleFormat, String publicationType) {
        mPublicationID = publicationID;
        mContentPackageID = contentPackageID;
        mPublicationName = publicationName;
        mPublicationTitleFormat = publicationTitleFormat;
        mPublicationType = publicationType;
    }

    public int getPublicationID() {
        return mPublicationID;
    }

    public int getContentPackageID() {
        return mContentPackageID;
    }

    public String getPublicationName() {
        return mPublicationName;
    }

    public String getPublicationTitleFormat() {
        return mPublicationTitleFormat;
    }

    public String getPublicationType() {
        return mPublicationType;
    }
}
