/*
 * Carries the URL of a link tapped in an article to the web view screen as a Parcelable. This lets
 * it fit in a fragment arguments bundle, and CREATOR rebuilds it after recreation.
 */
package com.ixtazo.twipe_sdk.internal.ui.web;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Arguments for the page a link in an article opens in a new web view.
 */
public final class ArticleWebViewArguments implements Parcelable {

    private final String mUrl;

    public ArticleWebViewArguments(String url) {
        mUrl = url;
    }

    private ArticleWebViewArguments(Parcel in) {
        // Reads the one string writeToParcel wrote; a null URL round-trips as null.
        mUrl = in.readString();
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this public static field; the framework looks it up by name.
     */
    public static final Creator<ArticleWebViewArguments> CREATOR = new Creator<ArticleWebViewArguments>() {
        @Override
        public ArticleWebViewArguments createFromParcel(Parcel in) {
            return new ArticleWebViewArguments(in);
        }

        @Override
        public ArticleWebViewArguments[] newArray(int size) {
            return new ArticleWebViewArguments[size];
        }
    };
}
