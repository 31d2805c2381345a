/*
 * Robolectric test for three SdkUtils helpers: reading a bundled asset, formatting dates as UTC
 * ISO strings, and checking whether any activity can handle an intent.
 */
package com.ixtazo.lib.ersdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void readsAssetsFormatsDatesAndFindsIntentHandlers() throws Exception {
        assertTrue(SdkUtils.readAsset("dre_index.html", app).contains("@DRE_SDK_PATH@"));

        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // set keeps the current milliseconds, and the expected string has none, so the format
        // leaves them out.
        date.set(2024, Calendar.MAY, 2, 7, 5, 9);
        assertEquals("2024-05-02T07:05:09Z", SdkUtils.formatDate(date.getTime()));
        // A null date gives the literal text NULL rather than an exception.
        assertEquals("NULL", SdkUtils.formatDate(null));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"));
        // Robolectric's package manager starts with no activities, so nothing can take the intent
        // yet.
        assertFalse(SdkUtils.canHandleIntent(app, view));
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        // The filter carries the DEFAULT category, which implicit intent resolution requires.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        assertTrue(SdkUtils.canHandleIntent(app, view));
    }
}
