/*
 * Carries one image URL to the image viewer as a Parcelable. This lets it sit in a fragment
 * arguments bundle, and CREATOR rebuilds it from a parcel.
 */
package com.ixtazo.twipe_sdk.internal.ui.image.root;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Arguments for the image an article's picture opens in the image viewer.
 */
public final class ImageViewerFragmentArguments implements Parcelable {

    private final String mImageUrl;

    public ImageViewerFragmentArguments(String imageUrl) {
        mImageUrl = imageUrl;
    }

    private ImageViewerFragmentArguments(Parcel in) {
        // Reads back what writeToParcel wrote. Any new field must be written and read at the same
        // position in both places.
        mImageUrl = in.readString();
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null URL is written as null and comes back as null.
        dest.writeString(mImageUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this public static field; the framework looks it up by name to rebuild
     * instances.
     */
    public static final Creator<ImageViewerFragmentArguments> CREATOR = new Creator<ImageViewerFragmentArguments>() {
        @Override
        public ImageViewerFragmentArguments createFromParcel(Parcel in) {
            return new ImageViewerFragmentArguments(in);
        }

        @Override
        public ImageViewerFragmentArguments[] newArray(int size) {
            return new ImageViewerFragmentArguments[size];
        }
    };
}
