/*
 * Stores the installed SDK's path and MD5 in the private ersdk SharedPreferences file; each getter
 * returns null until its value is set.
 */
package com.ixtazo.lib.ersdk;

import android.content.Context;
import android.content.SharedPreferences;

public class SdkPreferences {
    private static final String KEY_SDK_PATH = "sdk_path";
    private static final String KEY_SDK_MD5 = "sdk_md5";

    private final SharedPreferences preferences;

    public SdkPreferences(Context context) {
        preferences = context.getSharedPreferences("ersdk", Context.MODE_PRIVATE);
    }

    public String getSdkPath() {
        return preferences.getString(KEY_SDK_PATH, null);
    }

    public void setSdkPath(String sdkPath) {
        // apply writes to disk in the background, but getters see the new value at once.
        preferences.edit().putString(KEY_SDK_PATH, sdkPath).apply();
    }

    public String getSdkMd5() {
        return preferences.getString(KEY_SDK_MD5, null);
    }

    public void setSdkMd5(String md5) {
        preferences.edit().putString(KEY_SDK_MD5, md5).apply();
    }
}
