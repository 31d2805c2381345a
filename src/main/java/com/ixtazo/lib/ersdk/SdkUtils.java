/*
 * Static helpers used across the SDK for reading a text asset whole, formatting dates as UTC
 * timestamps, checking the API level and testing whether any activity can take an intent.
 */
package com.ixtazo.lib.ersdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class SdkUtils {
    /**
     * One formatter is shared by every call, and the static block fixes it to UTC. For example,
     * the epoch formats as "1970-01-01T00:00:00Z".
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    static {
        // The 'Z' in the pattern says UTC
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Reads the asset as UTF-8 in chunks of up to 64K chars until read returns -1. A read of zero
     * appends nothing and loops again. Closing the reader also closes the asset stream.
     */
    public static String readAsset(String assetFilename, Context context) throws IOException {
        final int BUF_SIZE = 1024*64;
        char[] buf = new char[BUF_SIZE];
        InputStream inStream = context.getResources().getAssets().open(assetFilename);
        StringBuilder sb = new StringBuilder();
        Reader reader = null;
        try {
            reader = new InputStreamReader(inStream, "UTF-8");

            int nread = 0;
            do {
                nread = reader.read(buf, 0, BUF_SIZE);
                if (nread > 0) {
                    sb.append(buf, 0, nread);
                }
            } while (nread >= 0);
        }
        finally {
            if (reader != null) {
                reader.close();
            }
        }
        return sb.toString();
    }

    public static String formatDate(Date date) {
        if(date != null) {
            return dateFormat.format(date);
        }
        // A null date gives the literal text "NULL", not null.
        return "NULL";
    }

    public static boolean isApi11() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isApi16() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, meaning
        // those an implicit startActivity could reach.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }
}
