/*
 * Packs the three ids the lightbox needs into a Parcelable. They can then travel in a fragment
 * arguments bundle and be restored after recreation, with CREATOR rebuilding them through the
 * private parcel constructor.
 */
package com.ixtazo.twipe_sdk.internal.ui.lightbox.root;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the article lightbox opens: the publication whose articles it pages through, the reader's
 * current page and the article (content id) shown first.
 */
public final class ArticleLightBoxFragmentArguments implements Parcelable {

    private final int mPublicationId;
    private final int mPublicationPageId;
    private final int mContentId;

    public ArticleLightBoxFragmentArguments(int publicationId, int publicationPageId, int contentId) {
        mPublicationId = publicationId;
        mPublicationPageId = publicationPageId;
        mContentId = contentId;
    }

    /**
     * Reads the three ints in exactly the order writeToParcel writes them. Because all three are
     * ints, a change of order in only one place would not fail; it would quietly swap the ids.
     */
    private ArticleLightBoxFragmentArguments(Parcel in) {
        mPublicationId = in.readInt();
        mPublicationPageId = in.readInt();
        mContentId = in.readInt();
    }

    public int getPublicationId() {
        return mPublicationId;
    }

    public int getPublicationPageId() {
        return mPublicationPageId;
    }

    public int getContentId() {
        return mContentId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the parcel constructor: publication, then page, then content.
        dest.writeInt(mPublicationId);
        dest.writeInt(mPublicationPageId);
        dest.writeInt(mContentId);
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no special contents are reported.
        return 0;
    }

    /**
     * Parcelable requires this public static field; the framework finds it by name.
     */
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
