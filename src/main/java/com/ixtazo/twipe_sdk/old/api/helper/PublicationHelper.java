package com.ixtazo.twipe_sdk.old.api.helper;

import android.content.Context;

import com.ixtazo.twipe_sdk.old.data.database.TWDatabase;
import com.ixtazo.twipe_sdk.old.data.database.model.ContentPackagePublication;

/**
 * Reads publications.
 */
public final class PublicationHelper {

    /** The publication columns that PUBLICATION reads, in its order. */
    public static final String PUBLICATION_COLUMNS = "publication_id, content_package_id, name, title_format, type";

    public static final TWDatabase.RowReader<ContentPackagePublication> PUBLICATION = cursor ->
            new ContentPackagePublication(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4));

    private PublicationHelper() {
    }

    /**
     * The publication, or null when it is not in the database.
     */
    public static ContentPackagePublication publicationForPublicationId(int publicationId, Context context) {
        return TWDatabase.queryOne(context, PUBLICATION,
                "SELECT " + PUBLICATION_COLUMNS + " FROM publication WHERE publication_id = ?", publicationId);
    }

    /**
     * The day the publication appeared, as stored (yyyy-MM-dd).
     */
    public static String getPublicationDateForPublication(ContentPackagePublication publication, Context context) {
        return TWDatabase.queryOne(context, cursor -> cursor.getString(0),
                "SELECT publication_date FROM publication WHERE publication_id = ?", publication.getPublicationID());
    }
}
