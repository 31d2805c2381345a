package com.ixtazo.twipe_sdk.old.api.helper;

import android.content.Context;

import com.ixtazo.twipe_sdk.old.data.database.TWDatabase;
import com.ixtazo.twipe_sdk.old.data.database.model.ContentItem;
import com.ixtazo.twipe_sdk.old.data.database.model.PublicationPage;
import com.ixtazo.twipe_sdk.old.data.database.model.PublicationPageContent;

import java.util.List;

/**
 * Reads publication pages and the enrichments of their articles.
 */
public final class PublicationPageHelper {

    /** The publication_page columns that pageReader reads, in its order. */
    public static final String PAGE_COLUMNS = "publication_page_id, publication_id, category, external_reference";

    private PublicationPageHelper() {
    }

    /**
     * Reads a page row and the page's articles in page order.
     */
    public static TWDatabase.RowReader<PublicationPage> pageReader(Context context) {
        return cursor -> {
            int pageId = cursor.getInt(0);
            List<PublicationPageContent> contents = TWDatabase.query(context,
                    row -> new PublicationPageContent(row.getInt(0), row.getInt(1)),
                    "SELECT publication_page_id, content_id FROM publication_page_content"
                            + " WHERE publication_page_id = ? ORDER BY position", pageId);
            return new PublicationPage(pageId, cursor.getInt(1), cursor.getString(2), cursor.getString(3), contents);
        };
    }

    /**
     * The page, or null when it is not in the database.
     */
    public static PublicationPage getPublicationPageForId(int publicationPageId, Context context) {
        return TWDatabase.queryOne(context, pageReader(context),
                "SELECT " + PAGE_COLUMNS + " FROM publication_page WHERE publication_page_id = ?", publicationPageId);
    }

    /**
     * The enrichments of an article on a page, in order; only those of the given content type, or
     * all of them when the type is null.
     */
    public static List<ContentItem> getExtraContentItemsForContentID(int contentId, String contentType, Context context,
                                                                     int publicationPageId) {
        String sql = "SELECT " + ContentHelper.ITEM_COLUMNS + " FROM content_item_extra"
                + " JOIN content_item ON content_item.content_id = content_item_extra.extra_content_id"
                + " WHERE content_item_extra.content_id = ? AND content_item_extra.publication_page_id = ?";
        if (contentType == null) {
            return TWDatabase.query(context, ContentHelper.ITEM, sql + " ORDER BY position", contentId, publicationPageId);
        }
        return TWDatabase.query(context, ContentHelper.ITEM, sql + " AND content_type = ? ORDER BY position",
                contentId, publicationPageId, contentType);
    }
}
