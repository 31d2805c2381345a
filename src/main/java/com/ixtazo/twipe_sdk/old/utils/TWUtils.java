package com.ixtazo.twipe_sdk.old.utils;

import android.content.Context;

public final class TWUtils {

    /**
     * A tablet is a device whose smallest screen side is at least 600 dp.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
