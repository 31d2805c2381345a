package com.ixtazo.twipe_sdk.old.api.helper;

import android.content.Context;

import com.ixtazo.twipe_sdk.old.data.database.TWDatabase;
import com.ixtazo.twipe_sdk.old.data.database.model.ContentItem;

/**
 * Reads content items.
 */
public final class ContentHelper {

    /** The content_item columns that ITEM reads, in its order. */
    static final String ITEM_COLUMNS = "content_type, title, sub_title, intro_text, html_text, external_reference";

    static final TWDatabase.RowReader<ContentItem> ITEM = cursor -> new ContentItem(cursor.getString(0),
            cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));

    private ContentHelper() {
    }

    /**
     * The text of an article, or null when it is not in the database.
     */
    public static ContentItem getTextContentItem(int contentId, Context context) {
        return TWDatabase.queryOne(context, ITEM,
                "SELECT " + ITEM_COLUMNS + " FROM content_item WHERE content_id = ?", contentId);
    }
}
