/*
 * Reads each flag and the locale from resources on every call. The values therefore follow the
 * given context's configuration, including any resource qualifiers that match the device.
 */
package com.ixtazo.twipe_sdk.old.api.manager;

import android.content.Context;

import com.ixtazo.twipe_sdk.R;

import java.util.Locale;

/**
 * The reader's feature flags and read-aloud language, from the library's resources (an app sets
 * its own values by overriding them).
 */
public final class TWAppManager {

    private TWAppManager() {
    }

    public static boolean isReplicaEnrichmentAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.tw_replica_enrichment_available);
    }

    public static boolean fontsizeInArticleEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.tw_fontsize_in_article_enabled);
    }

    public static boolean displayArticleLightboxCategory(Context context) {
        return context.getResources().getBoolean(R.bool.tw_display_article_lightbox_category);
    }

    public static boolean showArticlesForCurrentPageOnly(Context context) {
        return context.getResources().getBoolean(R.bool.tw_show_articles_for_current_page_only);
    }

    public static Locale getReadLocale(Context context) {
        // forLanguageTag takes a language tag such as de-DE. For a tag it cannot fully parse, it
        // keeps the part it could read and does not throw.
        return Locale.forLanguageTag(context.getString(R.string.tw_read_locale));
    }
}
