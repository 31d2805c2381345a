package com.ixtazo.twipe_sdk.old.data.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's publication database. The reader's download flow fills it: content packages hold
 * publications, a publication has pages, a page lists its articles (content items), and an
 * article can have extra content items (enrichments) on a page.
 */
public final class TWDatabase extends SQLiteOpenHelper {

    private static final String NAME = "twipe_sdk.db";
    private static final int VERSION = 1;

    private static final String[] SCHEMA = {
            "CREATE TABLE publication (publication_id INTEGER PRIMARY KEY, content_package_id INTEGER NOT NULL,"
                    + " name TEXT, publication_date TEXT, title_format TEXT, type TEXT)",
            "CREATE TABLE publication_page (publication_page_id INTEGER PRIMARY KEY, publication_id INTEGER NOT NULL,"
                    + " page_number INTEGER NOT NULL, category TEXT, external_reference TEXT)",
            "CREATE TABLE publication_page_content (publication_page_id INTEGER NOT NULL, content_id INTEGER NOT NULL,"
                    + " position INTEGER NOT NULL)",
            "CREATE TABLE content_item (content_id INTEGER PRIMARY KEY, content_type TEXT, title TEXT, sub_title TEXT,"
                    + " intro_text TEXT, html_text TEXT, external_reference TEXT)",
            "CREATE TABLE content_item_extra (content_id INTEGER NOT NULL, publication_page_id INTEGER NOT NULL,"
                    + " extra_content_id INTEGER NOT NULL, position INTEGER NOT NULL)",
    };

    public TWDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version so far
    }

    /** Turns the current row of a cursor into a model. */
    public interface RowReader<T> {
        T read(Cursor cursor);
    }

    /**
     * Runs a query whose values are given as ? arguments and reads every row.
     */
    public static <T> List<T> query(Context context, RowReader<T> reader, String sql, Object... args) {
        String[] selectionArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            selectionArgs[i] = String.valueOf(args[i]);
        }
        List<T> rows = new ArrayList<>();
        try (TWDatabase database = new TWDatabase(context);
             Cursor cursor = database.getReadableDatabase().rawQuery(sql, selectionArgs)) {
            while (cursor.moveToNext()) {
                rows.add(reader.read(cursor));
            }
        }
        return rows;
    }

    /**
     * Like query, for at most one row: that row's model, or null when there is none.
     */
    public static <T> T queryOne(Context context, RowReader<T> reader, String sql, Object... args) {
        List<T> rows = query(context, reader, sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
