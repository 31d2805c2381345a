package com.ixtazo.twipe_sdk.exposed;

/**
 * The reader's look: its main colour tints the lightbox's buttons.
 */
public final class ReplicaReaderStyle {

    private final int mMainColor;

    public ReplicaReaderStyle(int mainColor) {
        mMainColor = mainColor;
    }

    public int getMainColor() {
        return mMainColor;
    }
}
