/*
 * Keeps the subscription reference as one string under a fixed key in the library's shared
 * preferences file, with a getter and a setter.
 */
package com.ixtazo.twipe_sdk.old.api.helper;

import android.content.Context;

import com.ixtazo.twipe_sdk.old.data.preferences.helper.TWPreferencesHelper;

/**
 * The signed-in reader's subscription, stored by the library's caller after its login.
 */
public final class TWLoginHelper {

    private static final String KEY_SUBSCRIPTION_REFERENCE = "subscription_reference";

    private TWLoginHelper() {
    }

    public static String getSubscriptionReference(Context context) {
        // Returns null until a reference has been stored.
        return context.getSharedPreferences(TWPreferencesHelper.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_SUBSCRIPTION_REFERENCE, null);
    }

    public static void setSubscriptionReference(Context context, String subscriptionReference) {
        context.getSharedPreferences(TWPreferencesHelper.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_SUBSCRIPTION_REFERENCE, subscriptionReference).apply();
    }
}
