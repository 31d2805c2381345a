/*
 * Process-wide singleton, created eagerly, holding the current reader configuration and style.
 * Setters replace them outright; until they are set, read-aloud is off and the main colour is
 * black.
 */
package com.ixtazo.twipe_sdk.exposed;

import android.graphics.Color;

/**
 * Holds the reader's configuration and style, both given by the library's caller.
 */
public final class ReplicaReaderConfigurator {

    private static final ReplicaReaderConfigurator INSTANCE = new ReplicaReaderConfigurator();

    private ReplicaReaderConfiguration mConfiguration = new ReplicaReaderConfiguration(false, false);
    private ReplicaReaderStyle mStyle = new ReplicaReaderStyle(Color.BLACK);

    private ReplicaReaderConfigurator() {
    }

    public static ReplicaReaderConfigurator getInstance() {
        return INSTANCE;
    }

    public ReplicaReaderConfiguration getReplicaReaderConfiguration() {
        return mConfiguration;
    }

    /**
     * There is no null check, so whatever is passed here, null included, is what the getter
     * returns.
     */
    public void setReplicaReaderConfiguration(ReplicaReaderConfiguration configuration) {
        mConfiguration = configuration;
    }

    public ReplicaReaderStyle getReplicaReaderStyle() {
        return mStyle;
    }

    public void setReplicaReaderStyle(ReplicaReaderStyle style) {
        mStyle = style;
    }
}
