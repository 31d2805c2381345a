package com.ixtazo.twipe_sdk.internal.ui.lightbox.root;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the article lightbox opens: the publication whose articles it pages through and the
 * article (content id) shown first.
 */
public final class ArticleLightBoxFragmentArguments implements Parcelable {

    private final int mPublicationId;
    private final int mContentId;

    public ArticleLightBoxFragmentArguments(int publicationId, int contentId) {
        mPublicationId = publicationId;
        mContentId = contentId;
    }

    private ArticleLightBoxFragmentArguments(Parcel in) {
        mPublicationId = in.readInt();
        mContentId = in.readInt();
    }

    public int getPublicationId() {
        return mPublicationId;
    }

    public int getContentId() {
        return mContentId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mPublicationId);
        dest.writeInt(mContentId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ArticleLightBoxFragmentArguments> CREATOR = new Creator<ArticleLightBoxFragmentArguments>() {
        @Override
        public ArticleLightBoxFragmentArguments createFromParcel(Parcel in) {
            return new ArticleLightBoxFragmentArguments(in);
        }

        @Override
        public ArticleLightBoxFragmentArguments[] newArray(int size) {
            return new ArticleLightBoxFragmentArguments[size];
        }
    };
}
