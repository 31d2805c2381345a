/*
 * Locates the SDK's files under the app's private files directory.
 */
package com.ixtazo.lib.ersdk;

import android.content.Context;

import java.io.File;

public class SdkFiles {
    // The downloaded sdk.zip and its extracted files
    public static File getSdkDirectory(Context context) {
        File directory = new File(context.getFilesDir(), "ersdk");
        // mkdirs runs on every call and its result is ignored, so an existing directory is simply
        // returned.
        directory.mkdirs();
        return directory;
    }

    public static File getSurveyIndexFile(Context context) {
        return new File(getSdkDirectory(context), "survey/index.html");
    }
}
