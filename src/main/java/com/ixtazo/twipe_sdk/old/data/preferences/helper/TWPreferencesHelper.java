package com.ixtazo.twipe_sdk.old.data.preferences.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The reader's stored settings. ReaderRootFragment calls init with its context; the
 * download flow stores the region's download token.
 */
public final class TWPreferencesHelper {

    public static final String PREFERENCES_NAME = "twipe_sdk";

    private static final String KEY_DOWNLOAD_TOKEN = "download_token";

    private static SharedPreferences sPreferences;

    private TWPreferencesHelper() {
    }

    public static void init(Context context) {
        sPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getDownloadToken() {
        return sPreferences.getString(KEY_DOWNLOAD_TOKEN, null);
    }

    public static void setDownloadToken(String downloadToken) {
        sPreferences.edit().putString(KEY_DOWNLOAD_TOKEN, downloadToken).apply();
    }
}
