// Stand-in for the AQuery library's request status, not served by Maven Central: the HTTP status code.
package com.androidquery.callback;

public class AjaxStatus {

    /** The code of a request that got no HTTP answer. */
    public static final int NETWORK_ERROR = -101;

    private final int mCode;

    AjaxStatus(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
