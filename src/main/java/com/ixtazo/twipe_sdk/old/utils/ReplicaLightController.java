/*
 * Process-wide singleton. The light flag is volatile so other threads see the latest value, while
 * the byte total is changed and read under the instance lock so concurrent additions are not lost.
 */
package com.ixtazo.twipe_sdk.old.utils;

/** The reader's light mode (smaller downloads) and the bytes downloaded in this session. */
public class ReplicaLightController {

    private static final ReplicaLightController INSTANCE = new ReplicaLightController();

    private volatile boolean mLight;
    private long mDownloadedDataSize;

    public static ReplicaLightController getInstance() {
        return INSTANCE;
    }

    public boolean getLight() {
        return mLight;
    }

    public void setLight(boolean light) {
        mLight = light;
    }

    /**
     * The total only grows; nothing here resets it.
     */
    public synchronized void registerDownloadedDataSize(long size) {
        mDownloadedDataSize += size;
    }

    public synchronized long getDownloadedDataSize() {
        return mDownloadedDataSize;
    }
}
