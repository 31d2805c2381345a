package com.ixtazo.twipe_sdk.old.ui.reader;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * The replica reader's page screen. Other screens move it to a page by broadcast.
 */
public class TWHybridReaderFragment extends Fragment {

    /** Broadcast in the app's package to show a page; carries EXTRA_PAGE_ID. */
    public static final String ACTION_UPDATE_PAGE = "com.ixtazo.twipe_sdk.UPDATE_PAGE";
    public static final String EXTRA_PAGE_ID = "pageId";

    /** True while the page is changed from another screen (the article lightbox) rather than by the reader. */
    public static boolean mPageChangedInBackground;

    public static void broadcastUpdatePage(Context context, long pageId) {
        context.sendBroadcast(new Intent(ACTION_UPDATE_PAGE)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_PAGE_ID, pageId));
    }
}
