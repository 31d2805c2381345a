// Stand-in for the AQuery (Android Query) library, not served by Maven Central: only the sync request
// the reader SDK makes, done with HttpURLConnection.
package com.androidquery;

import android.content.Context;
import android.util.Log;

import com.androidquery.callback.AjaxCallback;

public class AQuery {

    public AQuery(Context context) {
    }

    public <T> AQuery sync(AjaxCallback<T> callback) {
        Log.d("AQuery", "sync " + callback.getUrl() + " timeout " + callback.getTimeout());
        callback.execute();
        return this;
    }
}
