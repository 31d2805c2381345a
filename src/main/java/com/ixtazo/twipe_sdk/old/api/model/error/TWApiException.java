package com.ixtazo.twipe_sdk.old.api.model.error;

public class TWApiException extends Exception {

    private final int mStatus;

    public TWApiException(int status, String message) {
        super(message);
        mStatus = status;
    }

    public TWApiException(String message) {
        this(0, message);
    }

    /** The HTTP status, or 0 when the error carries none. */
    public int getStatus() {
        return mStatus;
    }
}
