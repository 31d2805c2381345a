package com.ixtazo.twipe_sdk.old.utils;

import android.content.Context;
import android.content.Intent;

import com.ixtazo.twipe_sdk.R;
import com.ixtazo.twipe_sdk.old.data.preferences.helper.TWPreferencesHelper;

/**
 * The article text sizes (from the library's resources) and the one the reader picked.
 */
public final class FontSizeManager {

    /** Broadcast in the app's package when the reader picks another size; carries EXTRA_FONT_INDEX. */
    public static final String ACTION_FONT_SIZE_CHANGED = "com.ixtazo.twipe_sdk.FONT_SIZE_CHANGED";
    public static final String EXTRA_FONT_INDEX = "fontIndex";

    private static final String KEY_FONT_INDEX = "font_index";

    private FontSizeManager() {
    }

    /** The sizes in CSS pixels, smallest first. */
    public static int[] getSizeValues(Context context) {
        return context.getResources().getIntArray(R.array.tw_font_size_values);
    }

    public static int getSelectedFontIndex(Context context) {
        return context.getSharedPreferences(TWPreferencesHelper.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getInt(KEY_FONT_INDEX, 0);
    }

    /**
     * Stores the picked size and tells the reader's other screens.
     */
    public static void setAndBroadcastFont(Context context, int fontIndex) {
        context.getSharedPreferences(TWPreferencesHelper.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_FONT_INDEX, fontIndex).apply();
        context.sendBroadcast(new Intent(ACTION_FONT_SIZE_CHANGED)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_FONT_INDEX, fontIndex));
    }
}
