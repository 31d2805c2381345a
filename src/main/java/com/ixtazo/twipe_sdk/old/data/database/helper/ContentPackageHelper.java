/*
 * Two stateless lookups over TWDatabase. Each binds one id to a parameterised SELECT whose column
 * list comes from the matching api helper, then maps the rows with that helper's reader.
 */
package com.ixtazo.twipe_sdk.old.data.database.helper;

import android.content.Context;

import com.ixtazo.twipe_sdk.old.api.helper.PublicationHelper;
import com.ixtazo.twipe_sdk.old.api.helper.PublicationPageHelper;
import com.ixtazo.twipe_sdk.old.data.database.TWDatabase;
import com.ixtazo.twipe_sdk.old.data.database.model.ContentPackagePublication;
import com.ixtazo.twipe_sdk.old.data.database.model.PublicationPage;

import java.util.List;

/**
 * Reads a content package's publications and a publication's pages.
 */
public final class ContentPackageHelper {

    private ContentPackageHelper() {
    }

    /**
     * The publication's pages in page order, each with its articles.
     */
    public static List<PublicationPage> publicationPagesForPublicationId(int publicationId, Context context) {
        // The page reader is built per call from the context, unlike the shared publication reader
        // below. Sorting by page_number makes list index follow page sequence, so pages 3, 1, 2
        // come back as 1, 2, 3.
        return TWDatabase.query(context, PublicationPageHelper.pageReader(context),
                "SELECT " + PublicationPageHelper.PAGE_COLUMNS + " FROM publication_page"
                        + " WHERE publication_id = ? ORDER BY page_number", publicationId);
    }

    /**
     * The content package, as the publications it holds.
     */
    public static List<ContentPackagePublication> contentPackageForContentPackageId(int contentPackageId, Context context) {
        // There is no ORDER BY here, so the publications come in whatever order the database
        // returns them.
        return TWDatabase.query(context, PublicationHelper.PUBLICATION,
                "SELECT " + PublicationHelper.PUBLICATION_COLUMNS + " FROM publication WHERE content_package_id = ?",
                contentPackageId);
    }
}
